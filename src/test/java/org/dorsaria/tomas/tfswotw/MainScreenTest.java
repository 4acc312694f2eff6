/*
 * Starts TFActivity under Robolectric with native graphics and checks the main view through its
 * real inputs: touch events, accelerometer readings and the surface holder's callbacks. Clips are
 * counted by recording each MediaPlayer as it is made, clip endings come from idling the main
 * looper, and head motion ends only when updatePhysics is given a later millisecond stamp. Frames
 * are drawn straight into bitmaps rather than through the draw thread.
 */
package org.dorsaria.tomas.tfswotw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen as TFActivity starts it, on a 1920x1080 landscape surface. Tap points follow
 * the placeholder pictures' sizes in src/main/res/raw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	private final List<MediaPlayer> players = new ArrayList<>();
	private ShadowSensorManager sensors;
	private TFSurfaceView view;
	private ShadowSurfaceView.FakeSurfaceHolder holder;

	@Before
	public void launch() {
		// Every clip claims 1000 ms, so completeClip's 1100 ms idle always runs past its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Players are appended in creation order, so index 0 is the first clip a test caused and
		// size() counts every clip started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(SensorManager.class));
		// Added before the activity is built, so an accelerometer exists whenever the app looks
		// for one; shake() sends its readings through this same sensor.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		TFActivity activity = Robolectric.buildActivity(TFActivity.class).setup().get();
		view = (TFSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		holder = shadowOf(view).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080);
	}

	private void tap(float x, float y) {
		// Only ACTION_DOWN is sent, with zero down and event times and no ACTION_UP after it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private String played(int i) {
		// Maps a player's source resource id back to its raw entry name, e.g. s99_rant_james; an
		// index past players.size() throws.
		return RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(shadowOf(players.get(i)).getSourceResId());
	}

	private void completeClip() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private float field(String name) {
		return ReflectionHelpers.<Float>getField(view, name);
	}

	/** Runs the physics until the head has moved, as the draw thread does. */
	private boolean headMoves(String headTranslateY) {
		// Same millisecond clock as DrawThread, so these stamps compare with the start times the
		// view keeps.
		long start = System.nanoTime() / 1000000;
		view.updatePhysics(start);
		view.updatePhysics(start + 100);
		return field(headTranslateY) != 0.0f;
	}

	private Bitmap draw(int width, int height) {
		// The surface change comes first so onDraw sees the new size; onDraw is called directly,
		// not through DrawThread.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void startDrawsBothLayoutsAndRunsTheDrawThread() throws Exception {
		Bitmap land = draw(1920, 1080);
		land.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main-screen.png"));
		assertEquals(Color.parseColor("#8e44ad"), land.getPixel(200, 700));   // Ashley's body
		assertEquals(Color.parseColor("#f2c49b"), land.getPixel(297, 314));   // Ashley's head
		assertEquals(Color.parseColor("#2e8b57"), land.getPixel(900, 700));   // James's body
		assertEquals(Color.parseColor("#d9a066"), land.getPixel(947, 272));   // James's head
		assertEquals(Color.parseColor("#f4c20d"), land.getPixel(970, 15));    // logo
		assertEquals(Color.parseColor("#3b6fd6"), land.getPixel(1340, 270));  // Ashley text
		assertEquals(Color.parseColor("#1f7a4a"), land.getPixel(1340, 432));  // James text
		assertEquals(Color.WHITE, land.getPixel(1300, 600));                  // instant text

		Bitmap portrait = draw(1080, 1920);
		assertEquals(Color.parseColor("#8e44ad"), portrait.getPixel(223, 877));
		assertEquals(Color.parseColor("#2e8b57"), portrait.getPixel(785, 956));
		assertEquals(Color.parseColor("#f4c20d"), portrait.getPixel(20, 15));
		assertEquals(Color.parseColor("#3b6fd6"), portrait.getPixel(10, 1590));
		assertEquals(Color.parseColor("#1f7a4a"), portrait.getPixel(550, 1590));
		assertEquals(Color.WHITE, portrait.getPixel(200, 1735));

		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		DrawThread thread = ReflectionHelpers.getField(view, "thread");
		assertTrue(thread.isAlive() && thread.isRunning());
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// Checked right after surfaceDestroyed returns, so teardown must wait for the draw thread
		// to end, not only clear its flag.
		assertFalse(thread.isAlive());
	}

	@Test
	public void ashleyFigureTogglesInsultModeAndPlaysNothing() {
		// (200, 500) is on the landscape body of the figure behind ashleyMode; each tap flips the
		// mode from 0 to 1 and back.
		tap(200, 500);
		assertEquals(1, (int) ReflectionHelpers.<Integer>getField(view, "ashleyMode"));
		tap(200, 500);
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(view, "ashleyMode"));
		assertTrue(players.isEmpty());
	}

	@Test
	public void jamesFigurePlaysHisRantAndNods() {
		tap(900, 600);
		assertEquals("s99_rant_james", played(0));
		assertTrue(players.get(0).isPlaying());
		assertTrue(headMoves("jamesHeadTranslateY"));
	}

	@Test
	public void logoPlaysAnIntroWhileAshleyNods() {
		tap(1600, 100);
		// The logo picks one of the intro<n> clips, while the head checked is
		// ashleyHeadTranslateY.
		assertTrue(played(0).matches("intro\\d+"));
		assertTrue(headMoves("ashleyHeadTranslateY"));
	}

	@Test
	public void ashleyTextPlaysHerSwotwThenARandomAshleyClip() {
		tap(1600, 330);
		assertEquals("s37_swotw_ashley", played(0));
		// The first clip's end starts exactly one follow-up: an s<n>_<word>_ashley clip whose word
		// is not swotw.
		completeClip();
		assertEquals(2, players.size());
		assertTrue(played(1).matches("s\\d+_(?!swotw)\\w+_ashley"));
		// The follow-up's own end starts nothing, so the chain stops at two clips.
		completeClip();
		assertEquals(2, players.size());
	}

	@Test
	public void leavingDuringASwotwClipDropsItsFollowUpAndTapsWorkAgain() {
		tap(1600, 330);
		// Each callback is created then destroyed in turn, as when leaving mid-clip; the looper is
		// never idled, so the first clip never completes.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceDestroyed(holder);
		}
		view.updatePhysics(System.nanoTime() / 1000000 + 5000);
		tap(1600, 100);
		// Two players with an intro second shows teardown cleared the playing state and the swotw
		// follow-up never started.
		assertEquals(2, players.size());
		assertTrue(played(1).matches("intro\\d+"));
	}

	@Test
	public void ashleyTextInInsultModePlaysAnInsult() {
		tap(200, 500);
		// With ashleyMode at 1 the same text plays an i<n> insult, and its end starts no
		// follow-up.
		tap(1600, 330);
		assertTrue(played(0).matches("i\\d+"));
		completeClip();
		assertEquals(1, players.size());
	}

	@Test
	public void jamesTextPlaysASwotwThenARandomJamesClip() {
		tap(1600, 500);
		assertTrue(played(0).matches("s\\d+_swotw"));
		completeClip();
		assertTrue(played(1).matches("s\\d+_\\w+_james"));
	}

	@Test
	public void instantTextPlaysARandomClipOfEitherFigure() {
		tap(1600, 680);
		assertTrue(played(0).matches("s\\d+_(?!swotw)\\w+_(ashley|james)"));
	}

	@Test
	public void tapsAreIgnoredWhileAClipPlaysOrAHeadMoves() {
		tap(900, 600);
		tap(1600, 100);
		assertEquals(1, players.size());
		completeClip();
		// The clip has ended, yet this tap is still ignored: the nod ends only in physics time,
		// which nothing has advanced.
		tap(1600, 100);
		assertEquals(1, players.size());
		// One physics step five seconds ahead is enough to finish the nod, so the next tap plays.
		view.updatePhysics(System.nanoTime() / 1000000 + 5000);
		tap(1600, 100);
		assertEquals(2, players.size());
	}

	@Test
	public void shakeTogglesSnowInSnowMonthsAndHatsFollowTheDate() {
		Calendar today = Calendar.getInstance();
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DATE);
		boolean snowMonth = month >= Calendar.OCTOBER || month <= Calendar.APRIL;
		// santaMode must be true exactly from 20 to 30 December inclusive.
		assertEquals(month == Calendar.DECEMBER && day >= 20 && day <= 30,
				ReflectionHelpers.getField(view, "santaMode"));

		Bitmap calm = draw(1920, 1080);
		shake(3.0f);
		shake(0.0f);
		// Outside snow months the frame must stay pixel-identical, so the shake may change nothing
		// else.
		assertEquals(snowMonth, !calm.sameAs(draw(1920, 1080)));
		// A second strong reading alone, with no calm one after it, already restores the calm
		// frame.
		shake(3.0f);
		assertTrue(calm.sameAs(draw(1920, 1080)));
	}

	/** Sends one accelerometer reading of the given force in g, then lets time pass. */
	private void shake(float g) {
		// Force acts on z only, so its magnitude is g times gravity: 3.0 gives three g, 0.0 gives
		// none.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
				.setValues(new float[] {0, 0, g * SensorManager.GRAVITY_EARTH}).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}
}
