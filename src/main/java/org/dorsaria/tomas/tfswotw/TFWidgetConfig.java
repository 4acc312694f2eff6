/*
 * Configuration screen for a newly added widget: it reads the widget id from the launching intent
 * and shows a TFSurfaceView built with the screen density. selectAshley or selectJames stores the
 * choice under "widget_sel_<id>", draws the widget once through TFWidget.widgetUpdate, and returns
 * RESULT_OK with the id.
 */
package org.dorsaria.tomas.tfswotw;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

public class TFWidgetConfig extends Activity {
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private SurfaceView mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving early reports cancellation to the widget host.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
			AppWidgetManager.INVALID_APPWIDGET_ID);
		} else {
			finish();
		}

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mView = new TFSurfaceView(this, metrics.density, true);
		setContentView(mView);
	}

	private void storeSelection(int sel)
	{
		SharedPreferences prefs = PreferenceManager.
		getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The key must match the one TFWidget.onUpdate reads; commit writes synchronously before
		// the draw below.
		editor.putInt("widget_sel_" + widgetId, sel);
		editor.commit();

		AppWidgetManager appWidgetManager;
		appWidgetManager = AppWidgetManager.getInstance(this);
		// Draws the first image here, since later refreshes come through onUpdate reading the
		// saved choice.
		TFWidget.widgetUpdate(this, appWidgetManager, widgetId, sel);

		Intent resultValue = new Intent();

		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		setResult(RESULT_OK, resultValue);
		finish();
	}

	public void selectAshley()
	{
		storeSelection(TFWidgetConst.TFW_ASHLEY);
	}

	public void selectJames()
	{
		storeSelection(TFWidgetConst.TFW_JAMES);
	}
}
