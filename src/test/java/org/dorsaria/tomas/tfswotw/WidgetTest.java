/*
 * Builds TFWidget instances through Robolectric's widget manager and checks the views it holds: a
 * tap on TFWidgetConfig stores the chosen figure in default shared preferences under widget_sel_
 * plus the id and draws that figure's picture, an update broadcast redraws only widgets with a
 * stored choice, and a click broadcast plays one clip of its figure at a time. Players are
 * recorded in creation order, so played(i) names the i-th clip.
 */
package org.dorsaria.tomas.tfswotw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The widget as the manifest registers it: configured through TFWidgetConfig on a 1080x1920
 * surface, updated and tapped through broadcasts. Tap points follow the placeholder pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void recordPlayers() {
		// Same one-second clips as the main screen tests, so 1100 ms of idling ends a clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private ActivityController<TFWidgetConfig> configure(int widgetId) {
		// The widget id rides in EXTRA_APPWIDGET_ID; the portrait surface is emitted after setup,
		// so taps land on a 1080x1920 view.
		ActivityController<TFWidgetConfig> config = Robolectric.buildActivity(TFWidgetConfig.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
		TFSurfaceView view = (TFSurfaceView) ((ViewGroup) config.get()
				.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
		return config;
	}

	private void tap(Activity activity, float x, float y) {
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private Bitmap picture(int widgetId) {
		ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.image);
		// null means the widget never had a picture set, as for one with no stored choice.
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private String played(int i) {
		return app.getResources().getResourceEntryName(shadowOf(players.get(i)).getSourceResId());
	}

	@Test
	public void configTapOnAFigureStoresItDrawsItAndReturnsOk() {
		int widgetId = widgets.createWidget(TFWidget.class, R.layout.widget);
		TFWidgetConfig config = configure(widgetId).get();
		// On the portrait config screen (200, 600) falls on the figure stored as TFW_ASHLEY.
		tap(config, 200, 600);

		assertEquals(TFWidgetConst.TFW_ASHLEY, PreferenceManager.getDefaultSharedPreferences(app)
				.getInt("widget_sel_" + widgetId, 0));
		// That figure's picture is 800 px tall, against 600 for the TFW_JAMES one below.
		assertEquals(800, picture(widgetId).getHeight());
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(widgetId, shadowOf(config).getResultIntent()
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		widgets.getViewFor(widgetId).findViewById(R.id.image).performClick();
		// Clicking the image only records a broadcast, which must carry this figure's own click
		// action.
		Intent click = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(TFWidget.TFWACTION_CLICK_ASHLEY, click.getAction());
	}

	@Test
	public void configLeftWithoutAChoiceIsCancelledAndWithoutExtrasFinishes() {
		ActivityController<TFWidgetConfig> config = configure(widgets.createWidget(TFWidget.class, R.layout.widget));
		// Torn down with no tap, the config reports RESULT_CANCELED.
		config.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config.get()).getResultCode());

		// Started without the widget id extra, the config finishes during setup.
		assertTrue(Robolectric.buildActivity(TFWidgetConfig.class).setup().get().isFinishing());
	}

	@Test
	public void updateRedrawsConfiguredWidgetsAndLeavesOthersAlone() {
		int[] ids = widgets.createWidgets(TFWidget.class, R.layout.widget, 2);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("widget_sel_" + ids[0], TFWidgetConst.TFW_JAMES).commit();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(app, TFWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		// The update broadcast is delivered only when the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(600, picture(ids[0]).getHeight());
		assertNull(picture(ids[1]));
	}

	@Test
	public void tapPlaysAClipOfItsFigureOnceAtATime() {
		Intent click = new Intent(TFWidget.TFWACTION_CLICK_JAMES).setClass(app, TFWidget.class);
		app.sendBroadcast(click);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(played(0).matches("s\\d+_\\w+_james"));

		app.sendBroadcast(click);
		shadowOf(Looper.getMainLooper()).idle();
		// A click while the first clip plays creates no second player.
		assertEquals(1, players.size());

		// 1100 ms outlasts the 1000 ms clip, so its completion frees the widget for the next
		// click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		app.sendBroadcast(click);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, players.size());
	}
}
