/*
 * Draws a home-screen widget as a bitmap built from two SVG resources per character, and plays a
 * sound when the widget image is tapped. onUpdate reads each widget's stored choice from the
 * default shared preferences under "widget_sel_<id>" and passes it to widgetUpdate. widgetUpdate
 * draws the bitmap and attaches a broadcast PendingIntent carrying one of two click actions. Those
 * broadcasts return to onReceive, which starts a MediaPlayer for the matching character.
 */
package org.dorsaria.tomas.tfswotw;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

public class TFWidget extends AppWidgetProvider {
	/**
	 * Static, so they are shared by every receiver instance in the process; non-null means that
	 * character's clip is still playing.
	 */
	static MediaPlayer mpA = null, mpJ = null;
	public static String TFWACTION_CLICK_ASHLEY =
	"org.dorsaria.tomas.tfswotw.intent.ACTION_CLICK_ASHLEY";
	public static String TFWACTION_CLICK_JAMES =
	"org.dorsaria.tomas.tfswotw.intent.ACTION_CLICK_JAMES";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	int[] appWidgetIds) {
		SharedPreferences prefs;
		int wtype;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int widgetId : appWidgetIds) {
			// The default 0 matches neither selection code, so a widget with no stored choice is
			// skipped instead of drawn.
			wtype = prefs.getInt("widget_sel_" + widgetId, 0);
			if (wtype != 0) {
				widgetUpdate(context, appWidgetManager, widgetId, wtype);
			}
		}
	}

	public static Bitmap drawAshley(Resources r, float scale)
	{
		SVG svgA = SVGParser.getSVGFromResource(r, R.raw.ashley_head);
		SVG svgA2 = SVGParser.getSVGFromResource(r, R.raw.ashley_body);
		Picture picA = svgA.getPicture();
		Picture picA2 = svgA2.getPicture();
		// The canvas is fixed at 400x800; s maps the body picture's width to 400*scale pixels,
		// e.g. a 200-wide body at scale 1 gives s = 2, and the body is drawn after the head, so it
		// covers it where they overlap.
		Bitmap tf = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tf);
		float s = 400.0f*scale/picA2.getWidth();
		canvas.scale(s, s);
		canvas.drawPicture(picA);
		canvas.drawPicture(picA2);
		return tf;
	}

	public static Bitmap drawJames(Resources r, float scale)
	{
		SVG svgJ = SVGParser.getSVGFromResource(r, R.raw.james_head);
		SVG svgJ2 = SVGParser.getSVGFromResource(r, R.raw.james_body);
		Picture picJ = svgJ.getPicture();
		Picture picJ2 = svgJ2.getPicture();
		// Same scaling as drawAshley but on a 400x600 canvas, and the head is drawn last, so it
		// sits on top of the body.
		Bitmap tf = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tf);
		float s = 400.0f*scale/picJ2.getWidth();
		canvas.scale(s, s);
		canvas.drawPicture(picJ2);
		canvas.drawPicture(picJ);
		return tf;
	}

	public static void widgetUpdate(Context context,
	AppWidgetManager appWidgetManager, int widgetId, int whohandle)
	{
		Resources r = context.getResources();
		Bitmap tf;

		// Any value other than TFW_ASHLEY, TFW_JAMES included, draws James.
		if (whohandle == TFWidgetConst.TFW_ASHLEY) {
			tf = drawAshley(r, 1.0f);
		} else {
			tf = drawJames(r, 1.0f);
		}

		final RemoteViews views = new RemoteViews(context.getPackageName(),
		R.layout.widget);
		Intent intent = new Intent(context, TFWidget.class);
		if (whohandle == TFWidgetConst.TFW_ASHLEY) {
			intent.setAction(TFWACTION_CLICK_ASHLEY);
		} else {
			intent.setAction(TFWACTION_CLICK_JAMES);
		}
		// The two actions make the intents distinct despite the shared request code 0, so each
		// character gets its own PendingIntent.
		PendingIntent intentTap = PendingIntent.getBroadcast(context, 0,
		intent, 0);
		views.setImageViewBitmap(R.id.image, tf);
		views.setOnClickPendingIntent(R.id.image, intentTap);
		appWidgetManager.updateAppWidget(widgetId, views);
	}

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action.equals(TFWACTION_CLICK_ASHLEY)) {
			// A tap while this character's clip is still playing is ignored.
			if (mpA != null) return;
			int id = TFSurfaceView.getRandomSoundRes(TFWidgetConst.TFW_ASHLEY);
			mpA = MediaPlayer.create(context, id);
			mpA.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer lmp) {
					// Releasing and clearing the field on completion frees the player and lets the
					// next tap play again.
					lmp.release();
					TFWidget.mpA = null;
				}
			});
			mpA.start();
		} else if (action.equals(TFWACTION_CLICK_JAMES)) {
			if (mpJ != null) return;
			int id = TFSurfaceView.getRandomSoundRes(TFWidgetConst.TFW_JAMES);
			mpJ = MediaPlayer.create(context, id);
			mpJ.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer lmp) {
					lmp.release();
					TFWidget.mpJ = null;
				}
			});
			mpJ.start();
		}
		// Passing every broadcast on lets standard widget broadcasts such as updates still reach
		// onUpdate.
		super.onReceive(context, intent);
	}
}
