/*
 * A SurfaceView draws two figures, each a body with a movable head, plus a logo, three text
 * buttons, seasonal hats and falling snowflakes, and plays random audio clips from the
 * raw-resource pools below. surfaceChanged sets every scale and position from the surface size.
 * Touches start a clip through startMoveAshley or startMoveJames. updatePhysics then turns the
 * clip length into a chain of head tilts and lifts that onDraw renders. Touch and clip-completion
 * handlers share the move fields under the SurfaceHolder lock. With isWidgetConfig set, only the
 * figures and a prompt are shown, and a touch reports the chosen figure to the hosting activity.
 */
package org.dorsaria.tomas.tfswotw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.commonsware.android.shaker.Shaker;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.util.Calendar;
import java.util.Random;

/**
 * Implements the surface lifecycle callbacks and the shake callback. The shake callback only
 * toggles whether snowflakes are shown.
 */
public class TFSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
							  Shaker.Callback
{
        /**
         * Sound-type selectors for startSound. SOUND_ASHLEY (1) and SOUND_JAMES (2) equal
         * MOVE_NEXT and MOVE_START, and the completion listener relies on this when it passes a
         * queued move value back in as a sound type.
         */
        private static final int SOUND_NONE = 0;
        private static final int SOUND_ASHLEY = 1;
        private static final int SOUND_JAMES = 2;
        private static final int SOUND_SWOTW_ASHLEY = 3;
        private static final int SOUND_SWOTW_JAMES = 4;
        private static final int SOUND_INSULT_ASHLEY = 5;
        private static final int SOUND_RANT_JAMES = 6;
        private static final int SOUND_INTRO_ASHLEY = 7;

	/**
	 * Pool for SOUND_ASHLEY and for getRandomSoundRes. An entry is picked uniformly with
	 * nextInt(length).
	 */
	private static final int[] soundAshley = {
	        R.raw.s25_assgravy_ashley,
	        R.raw.s26_fucksticks_ashley,
	        R.raw.s27_shitstirer_ashley,
	        R.raw.s28_quim_ashley,
	        R.raw.s29_twunt_ashley,
	        R.raw.s31_shitwhistle_ashley,
	        R.raw.s32_cocksucker_ashley,
	        R.raw.s33_cuntboggling_ashley,
	        R.raw.s34_bitchbagger_ashley,
	        R.raw.s35_pillock_ashley,
	        R.raw.s36_fucknuttery_ashley,
	        R.raw.s37_spamjavelin_ashley,
	        R.raw.s39_fishwhistle_ashley,
	        R.raw.s40_cocksniff_ashley,
	        R.raw.s41_sloppynobjockery_ashley,
	        R.raw.s42_hairybungholebadger_ashley,
	        R.raw.s43_cockingscrotumdictator_ashley,
	        R.raw.s44_ricoculous_ashley,
	        R.raw.s45_napkinjacker_ashley,
	        R.raw.s46_glisteringshaftbadger_ashley,
	        R.raw.s47_giganticslutbagwhore_ashley,
	        R.raw.s48_slappingwankalien_ashley,
	        R.raw.s49_whoringllamapiratelicker_ashley,
	        R.raw.s50_wankingtoebiscuit_ashley,
	        R.raw.s51_vibratingbalognaloaf_ashley,
	        R.raw.s52_sonofateabagbottom_ashley,
	        R.raw.s53_driedouttrampsack_ashley,
	        R.raw.s54_bitchymcpussface_ashley,
	        R.raw.s55_beardedshitdog_ashley,
	        R.raw.s56_cuntpickel_ashley,
	        R.raw.s57_ragingfartwagon_ashley,
	        R.raw.s58_strangelyshapedminge_ashley,
	        R.raw.s60_spittingshitballs_ashley,
	        R.raw.s61_jizzflaps_ashley,
	        R.raw.s62_hairycuntbandit_ashley,
	        R.raw.s63_asscandle_ashley,
	        R.raw.s64_cockburger_ashley,
	        R.raw.s65_flipfloppingtitbadger_ashley,
	        R.raw.s66_whoringcockstorm_ashley,
	        R.raw.s70_shitfacedalien_ashley,
	        R.raw.s71_glisteningfartsock_ashley,
	        R.raw.s72_nakedearwaxpirate_ashley,
	        R.raw.s73_trampbucket_ashley,
	        R.raw.s74_fuckknuckle_ashley,
	        R.raw.s75_wanktasticdicktorch_ashley,
	        R.raw.s78_wrinkledoldtrampcandle_ashley,
	        R.raw.s80_zombietitpiper_ashley,
	        R.raw.s81_giganticbumhole_ashley,
	        R.raw.s82_douchecanoe_ashley,
	        R.raw.s83_crapweasel_ashley,
	        R.raw.s86_flippinpoopbiscuit_ashley,
	        R.raw.s88_fuck_ashley,
	        R.raw.s91_kitcunt_ashley,
	        R.raw.s94_dandybungholemole_ashley,
	        R.raw.s97_asspony_ashley,
	        R.raw.s98_ricwyndfuckdewodehous_ashley,
	        R.raw.s99_holycraponacracker_ashley,
	};

	private static final int[] soundJames = {
	        R.raw.s25_assgravy_james,
	        R.raw.s26_fucksticks_james,
	        R.raw.s27_shitstirer_james,
	        R.raw.s28_quim_james,
	        R.raw.s29_twunt_james,
	        R.raw.s32_cocksucker_james,
	        R.raw.s33_cuntboggling_james,
	        R.raw.s34_bitchbagger_james,
	        R.raw.s35_pillock_james,
	        R.raw.s36_fucknuttery_james,
	        R.raw.s39_fishwhistle_james,
	        R.raw.s40_cocksniff_james,
	        R.raw.s41_sloppynobjockery_james,
	        R.raw.s42_hairybungholebadger_james,
	        R.raw.s43_cockingscrotumdictator_james,
	        R.raw.s44_ricoculous_james,
	        R.raw.s45_napkinjacker_james,
	        R.raw.s46_glisteringshaftbadger_james,
	        R.raw.s47_giganticslutbagwhore_james,
	        R.raw.s48_slappingwankalien_james,
	        R.raw.s49_whoringllamapiratelicker_james,
	        R.raw.s50_wankingtoebiscuit_james,
	        R.raw.s51_vibratingbalognaloaf_james,
	        R.raw.s52_sonofateabagbottom_james,
	        R.raw.s53_driedouttrampsack_james,
	        R.raw.s54_bitchymcpussface_james,
	        R.raw.s55_beardedshitdog_james,
	        R.raw.s56_cuntpickel_james,
	        R.raw.s57_ragingfartwagon_james,
	        R.raw.s58_strangelyshapedminge_james,
	        R.raw.s59_stalecocksock_james,
	        R.raw.s60_spittingshitballs_james,
	        R.raw.s61_jizzflaps_james,
	        R.raw.s62_hairycuntbandit_james,
	        R.raw.s63_asscandle_james,
	        R.raw.s65_flipfloppingtitbadger_james,
	        R.raw.s66_whoringcockstorm_james,
	        R.raw.s67_cockthrottlingwonderfuck_james,
	        R.raw.s68_funkyjizzdog_james,
	        R.raw.s69_stickyshafthandle_james,
	        R.raw.s70_shitfacedalien_james,
	        R.raw.s71_glisteningfartsock_james,
	        R.raw.s73_trampbucket_james,
	        R.raw.s74_fuckknuckle_james,
	        R.raw.s75_wanktasticdicktorch_james,
	        R.raw.s78_wrinkledoldtrampcandle_james,
	        R.raw.s80_zombietitpiper_james,
	        R.raw.s81_giganticbumhole_james,
	        R.raw.s82_douchecanoe_james,
	        R.raw.s83_crapweasel_james,
	        R.raw.s85_heavenstobetsy_james,
	        R.raw.s86_flippinpoopbiscuit_james,
	        R.raw.s87_cuntface_james,
	        R.raw.s88_fuck_james,
	        R.raw.s90_dodohead_james,
	        R.raw.s91_kitcunt_james,
	        R.raw.s94_dandybungholemole_james,
	        R.raw.s95_aplagueonbothyourhouses_james,
	        R.raw.s97_asspony_james,
	        R.raw.s98_ricwyndfuckdewodehous_james,
	        R.raw.s99_holycraponacracker_james,
	};

	/**
	 * This pool has a single entry, so nextInt(1) always returns index 0.
	 */
	private static final int[] soundSwotwAshley = {
	        R.raw.s37_swotw_ashley,
	};

	private static final int[] soundSwotwJames = {
	        R.raw.s25_swotw,
	        R.raw.s26_swotw,
	        R.raw.s27_swotw,
	        R.raw.s28_swotw,
	        R.raw.s29_swotw,
	        R.raw.s32_swotw,
	        R.raw.s33_swotw,
	        R.raw.s34_swotw,
	        R.raw.s35_swotw,
	        R.raw.s36_swotw,
	        R.raw.s39_swotw,
	        R.raw.s40_swotw,
	        R.raw.s41_swotw,
	        R.raw.s42_swotw,
	        R.raw.s43_swotw,
	        R.raw.s44_swotw,
	        R.raw.s45_swotw,
	        R.raw.s46_swotw,
	        R.raw.s47_swotw,
	        R.raw.s48_swotw,
	        R.raw.s49_swotw,
	        R.raw.s50_swotw,
	        R.raw.s51_swotw,
	        R.raw.s53_swotw,
	        R.raw.s54_swotw,
	        R.raw.s55_swotw,
	        R.raw.s56_swotw,
	        R.raw.s57_swotw,
	        R.raw.s58_swotw,
	        R.raw.s59_swotw,
	        R.raw.s60_swotw,
	        R.raw.s61_swotw,
	        R.raw.s62_swotw,
	        R.raw.s63_swotw,
	        R.raw.s65_swotw,
	        R.raw.s66_swotw,
	        R.raw.s67_swotw,
	        R.raw.s68_swotw,
	        R.raw.s69_swotw,
	        R.raw.s71_swotw,
	        R.raw.s73_swotw,
	        R.raw.s75_swotw,
	        R.raw.s78_swotw,
	        R.raw.s80_swotw,
	};

	private static final int[] soundInsultAshley = {
	        R.raw.i78,
	        R.raw.i79,
	        R.raw.i80,
	        R.raw.i81,
	        R.raw.i82,
	        R.raw.i83,
	        R.raw.i84,
	        R.raw.i85,
	        R.raw.i86,
	        R.raw.i88,
	        R.raw.i90,
	        R.raw.i91,
	        R.raw.i94,
	        R.raw.i95,
	        R.raw.i97,
	        R.raw.i98,
	        R.raw.i99,
	};

	private static final int[] soundIntro = {
	        R.raw.intro90,
	        R.raw.intro94,
	        R.raw.intro96,
	        R.raw.intro99,
	};

	private static final int[] soundJamesRant = {
	        R.raw.s99_rant_james,
	};

	/**
	 * Per-figure move states. MOVE_START exists for a single frame and then becomes a random move.
	 * MOVE_NEXT means the animation has ended and a follow-up clip is queued for when the sound
	 * finishes. MOVE_TILTRIGHT to MOVE_LIFT must stay the contiguous values 3 to 5, because the
	 * random pick draws from that range.
	 */
	private static final int MOVE_NONE = 0;
	private static final int MOVE_NEXT = 1;
	private static final int MOVE_START = 2;
	private static final int MOVE_FIRST = 3;
	private static final int MOVE_TILTRIGHT = 3;
	private static final int MOVE_TILTLEFT = 4;
	private static final int MOVE_LIFT = 5;
	private static final int MOVE_LAST = 6;

	/**
	 * Toggled by touching the ashley body. It selects the head picture and whether a top hat or
	 * santa hat is drawn. It also selects which clip pool the ashley text button uses.
	 */
	private static final int ASHLEY_MODE_NORMAL = 0;
	private static final int ASHLEY_MODE_INSULT = 1;

	// How many snowflakes to draw.
	private static final int NUM_SNOWFLAKES = 30;

	private Context context;

	/**
	 * Display density multiplier. Every margin in surfaceChanged is written in dp and multiplied
	 * by it.
	 */
	private float density;

	/**
	 * Set in surfaceChanged. Both stay 0 until then, so snowflakes reset in the constructor get
	 * zero sizes, positions and speeds.
	 */
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * Drawing thread. A new one is created only when none is running, and it is stopped and joined
	 * when the surface is destroyed.
	 */
	private DrawThread thread;

	/**
	 * When true, only the heads, bodies and prompt text are loaded. All other Picture fields and
	 * the shaker stay null, so every use of them is guarded by this flag.
	 */
	private boolean isWidgetConfig;

	/**
	 * Vector pictures rendered from SVG resources in the constructor. Their getWidth and getHeight
	 * are in SVG units, which the scale fields convert to pixels.
	 */
	private Picture pictureAshleyHeadInsult;
	private Picture pictureAshleyHead;
	private Picture pictureAshleyBody;
	private Picture pictureJamesHead;
	private Picture pictureJamesBody;
	private Picture pictureTophat;
	private Picture pictureSantahat;
	private Picture pictureLogo;
	private Picture pictureTextAshley;
	private Picture pictureTextJames;
	private Picture pictureTextInstant;
	private Picture pictureTextWidgetConf;
	/**
	 * Slots 0 to 2 are filled, and snowflakeType only holds values 0 to 2.
	 */
	private Picture[] pictureSnowflake = new Picture[4];
	// Arrays of snowflake properties, one for each snow
	// flake object.
	private int[] snowflakeType = new int[NUM_SNOWFLAKES];
	private float[] snowflakeScale = new float[NUM_SNOWFLAKES];
	private float[] snowflakeRotate = new float[NUM_SNOWFLAKES];
	private float[] snowflakeTranslateX = new float[NUM_SNOWFLAKES];
	private float[] snowflakeTranslateY = new float[NUM_SNOWFLAKES];
	private float[] snowflakeSpeedX = new float[NUM_SNOWFLAKES];
	private float[] snowflakeSpeedY = new float[NUM_SNOWFLAKES];
	private float[] snowflakeSpeedRotate = new float[NUM_SNOWFLAKES];

	/**
	 * svgScale maps figure SVG units to pixels. The hat scales are extra factors multiplied onto
	 * svgScale at draw time.
	 */
	private float svgScale;
	private float logoScale;
	private float textScale;
	private float textInstantScale;
	private float textWidgetConfScale;
	private float tophatScale;
	private float santahatAScale;
	private float santahatJScale;

	/**
	 * Top-left pixel positions, computed in surfaceChanged. They serve for both drawing and touch
	 * hit tests.
	 */
	private float logoTranslateX;
	private float logoTranslateY;
	private float textAshleyTranslateX;
	private float textAshleyTranslateY;
	private float textJamesTranslateX;
	private float textJamesTranslateY;
	private float textInstantTranslateX;
	private float textInstantTranslateY;
	private float textWidgetConfTranslateX;
	private float textWidgetConfTranslateY;

	private float ashleyTranslateX;
	private float ashleyTranslateY;

	private float jamesTranslateX;
	private float jamesTranslateY;

	/**
	 * Head rotation pivots in screen pixels: an SVG-space point times svgScale plus the figure's
	 * translation.
	 */
	private float ashleyHeadCenterX;
	private float ashleyHeadCenterY;
	private float jamesHeadCenterX;
	private float jamesHeadCenterY;

	/**
	 * Hat offsets are SVG coordinates already multiplied by svgScale and the hat's own scale. They
	 * are applied before the figure translation.
	 */
	private float tophatTranslateX;
	private float tophatTranslateY;
	private float santahatATranslateX;
	private float santahatATranslateY;
	private float santahatARotate;
	private float santahatJTranslateX;
	private float santahatJTranslateY;
	private float santahatJRotate;
	private float santahatACenterX;
	private float santahatACenterY;
	private float santahatJCenterX;
	private float santahatJCenterY;

	/**
	 * Player for the current clip. It is non-null from startSound until completion or
	 * surfaceDestroyed, and touches are ignored while it is non-null.
	 */
	private MediaPlayer mp;

	/**
	 * Flipped by each shake. Snow is drawn only when this and snowFlakeMode are both true.
	 */
	private boolean showSnowflakes = false;
	private int ashleyMode = ASHLEY_MODE_NORMAL;
	private boolean santaMode = false;
	private boolean snowFlakeMode = false;
	private Shaker shaker;
	private Random rnd;
	private float ashleyHeadRotate;
	private float ashleyHeadTranslateX;
	private float ashleyHeadTranslateY;
	/**
	 * Start of the current move step, in milliseconds taken from System.nanoTime. The value -1
	 * means no move has started yet.
	 */
	private long ashleyStartTime = -1;
	/**
	 * Milliseconds of clip time still to fill with head moves. It shrinks by each finished step's
	 * elapsed time.
	 */
	private float ashleyMoveTime;
	private int ashleyMove = MOVE_NONE;
	/**
	 * Follow-up queued by the last started clip. Only SWOTW clips queue one, and the completion
	 * listener consumes it.
	 */
	private int ashleyNext = MOVE_NONE;
	private float jamesHeadRotate;
	private float jamesHeadTranslateX;
	private float jamesHeadTranslateY;
	private long jamesStartTime = -1;
	private float jamesMoveTime;
	private int jamesMove = MOVE_NONE;
	private int jamesNext = MOVE_NONE;
	/**
	 * Timestamp of the previous updatePhysics call. The value 0 marks the first call, which
	 * advances snow by zero.
	 */
	private long lastSnowTime;

	/**
	 * context must be a TFWidgetConfig when isWidgetConfig is true, because onTouchEvent casts it.
	 * All SVG parsing happens here, so construction cost grows with the number of loaded pictures.
	 */
	public TFSurfaceView(Context context, float density, boolean isWidgetConfig)
	{
		super(context);
		this.context = context;

		this.density = density;

		// Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed. These
		// callbacks start the draw thread and compute the layout.
		getHolder().addCallback(this);

		Calendar cal = Calendar.getInstance();

		// Snowflakes from October to April, Santa hats
		// from December 20th to 30th.
		int month = cal.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based. 9 to 11 and 0 to 3 cover October through April, and 11 is
		// December.
		int day = cal.get(Calendar.DATE);
		if((month >= 9) || (month <= 3)) {
			snowFlakeMode = true;
		}
		// Days 20 through 30 inclusive. Santa hats are still never drawn in widget-config mode.
		if((month == 11) && (day >= 20) && (day <= 30)) {
			santaMode = true;
		}
		rnd = new Random();

		this.isWidgetConfig = isWidgetConfig;

		Resources res = getResources();

		SVG svgAshleyHead = SVGParser.getSVGFromResource(res, R.raw.ashley_head);
		SVG svgAshleyBody = SVGParser.getSVGFromResource(res, R.raw.ashley_body);
		SVG svgJamesHead = SVGParser.getSVGFromResource(res, R.raw.james_head);
		SVG svgJamesBody = SVGParser.getSVGFromResource(res, R.raw.james_body);
		pictureAshleyHead = svgAshleyHead.getPicture();
		pictureAshleyBody = svgAshleyBody.getPicture();
		pictureJamesHead = svgJamesHead.getPicture();
		pictureJamesBody = svgJamesBody.getPicture();

		// Widget-config mode parses only the prompt text in addition to the figures. This keeps
		// the other pictures null.
		if(isWidgetConfig) {
			SVG svgTextWidgetConf = SVGParser.getSVGFromResource(res, R.raw.widget_config_text);
			pictureTextWidgetConf = svgTextWidgetConf.getPicture();
		} else {
                        SVG svgAshleyHeadInsult = SVGParser.getSVGFromResource(res, R.raw.ashley_head_insult);
			SVG svgTophat = SVGParser.getSVGFromResource(res, R.raw.tophat);
			SVG svgSantahat = SVGParser.getSVGFromResource(res, R.raw.santahat);
			SVG svgLogo = SVGParser.getSVGFromResource(res, R.raw.logo);
			SVG svgTextAshley = SVGParser.getSVGFromResource(res, R.raw.ashley_text);
			SVG svgTextJames = SVGParser.getSVGFromResource(res, R.raw.james_text);
			SVG svgTextInstant = SVGParser.getSVGFromResource(res, R.raw.instant_text_white);

			pictureAshleyHeadInsult = svgAshleyHeadInsult.getPicture();
			pictureTophat = svgTophat.getPicture();
			pictureSantahat = svgSantahat.getPicture();
			pictureLogo = svgLogo.getPicture();
			pictureTextAshley = svgTextAshley.getPicture();
			pictureTextJames = svgTextJames.getPicture();
			pictureTextInstant = svgTextInstant.getPicture();

			SVG svgSnowflake = SVGParser.getSVGFromResource(res, R.raw.snowflake1);
			pictureSnowflake[0] = svgSnowflake.getPicture();
			svgSnowflake = SVGParser.getSVGFromResource(res, R.raw.snowflake2);
			pictureSnowflake[1] = svgSnowflake.getPicture();
			svgSnowflake = SVGParser.getSVGFromResource(res, R.raw.snowflake3);
			pictureSnowflake[2] = svgSnowflake.getPicture();

			// The surface size is still 0 here, so this only fills the arrays. surfaceChanged
			// resets them again with real dimensions.
			resetSnowflakes();

			shaker = new Shaker(context, 2.25, 500, 500, this);
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The shake listener lives as long as the view and is closed when the view leaves its
		// window.
		if(shaker != null) {
			shaker.close();
		}
	}

	/**
	 * Each shake toggles snowflake visibility. There is no shaker in widget-config mode, so this
	 * is not called there.
	 */
	public void shakingStarted()
	{
		showSnowflakes = !showSnowflakes;
	}

	public void shakingStopped()
	{
	}

	/**
	 * Randomizes one snowflake. Size follows the shorter surface side divided by 768: on a
	 * 1080x1920 surface the base is 1.40625, so the scale falls between about 0.070 and 0.211.
	 * With top true, y is placed in (-130, -80] pixels, just above the visible area. Otherwise y
	 * is placed anywhere on screen.
	 */
	private void resetSingleSnowflake(Random rnd, int i, boolean top)
	{
		float scale;
		if(surfaceWidth < surfaceHeight) {
			scale = surfaceWidth / 768.0f;
		} else {
			scale = surfaceHeight / 768.0f;
		}
		snowflakeType[i] = rnd.nextInt(3);
		snowflakeScale[i] = (rnd.nextFloat() * 0.1f + 0.05f) * scale;
		snowflakeRotate[i] = rnd.nextFloat() * 360.0f;
		snowflakeTranslateX[i] = rnd.nextFloat() * surfaceWidth;
		if(top) {
			snowflakeTranslateY[i] = rnd.nextFloat() * -50.0f -
				80.0f;
		} else {
			snowflakeTranslateY[i] = rnd.nextFloat() * surfaceHeight;
		}
		// Speeds are pixels per millisecond of the diff passed to updateSnowflakes. With height
		// 1920, the vertical speed is 0.0768 to 0.384 px/ms, so a fall takes about 5 to 25
		// seconds. Horizontal drift is at most ±0.0054 px/ms at width 1080.
		snowflakeSpeedX[i] = (rnd.nextFloat() - 0.5f) * surfaceWidth * 0.00001f;
		snowflakeSpeedY[i] = (rnd.nextFloat() * 0.8f + 0.2f) * surfaceHeight * 0.0002f;
		// The spin is in degrees per update call, not per millisecond. Its speed therefore depends
		// on the frame rate.
		snowflakeSpeedRotate[i] = (rnd.nextFloat() - 0.5f) * 3.0f;
	}

	private void resetSnowflakes()
	{
		Random rnd = new Random();
		for(int i = 0 ; i < NUM_SNOWFLAKES ; i++) {
			resetSingleSnowflake(rnd, i, false);
		}
	}

	/**
	 * diff is the milliseconds since the last update. Position advances by speed times diff, and x
	 * is not wrapped. A flake that passes 80 px below the bottom edge is respawned above the top
	 * with new random properties.
	 */
	private void updateSnowflakes(float diff)
	{
		for(int i = 0 ; i < NUM_SNOWFLAKES ; i++) {
			snowflakeTranslateX[i] += snowflakeSpeedX[i] * diff;
			snowflakeTranslateY[i] += snowflakeSpeedY[i] * diff;
			snowflakeRotate[i] += snowflakeSpeedRotate[i];

			if(snowflakeTranslateY[i] > surfaceHeight + 80) {
				resetSingleSnowflake(new Random(), i, true);
			}
		}
	}

    	/**
    	 * Static helper with its own Random. TFW_ASHLEY picks an Ashley clip and any other value picks
    	 * a James clip.
    	 */
    	public static int getRandomSoundRes(int type) {
             Random lrnd = new Random();
             int res;
             // Only soundAshley and soundJames are drawn from here. The other pools are reached
             // only through startSound.
             if (type == TFWidgetConst.TFW_ASHLEY) {
                     int i = lrnd.nextInt(soundAshley.length);
                     res = soundAshley[i];
             } else {
                     int i = lrnd.nextInt(soundJames.length);
                     res = soundJames[i];
             }
             return res;
    	}

	/**
	 * Any type not matched explicitly, including SOUND_SWOTW_ASHLEY and SOUND_NONE, falls to the
	 * soundSwotwAshley pool. Returns the clip length in milliseconds as reported by MediaPlayer.
	 * The caller uses it as the total time to fill with head moves.
	 */
	private float startSound(int type)
	{
		int res;
		if(type == SOUND_ASHLEY) {
			int i = rnd.nextInt(soundAshley.length);
			res = soundAshley[i];
		} else if(type == SOUND_JAMES) {
			int i = rnd.nextInt(soundJames.length);
			res = soundJames[i];
		} else if(type == SOUND_RANT_JAMES) {
			int i = rnd.nextInt(soundJamesRant.length);
			res = soundJamesRant[i];
		} else if(type == SOUND_INTRO_ASHLEY) {
			int i = rnd.nextInt(soundIntro.length);
			res = soundIntro[i];
		} else if(type == SOUND_INSULT_ASHLEY) {
			int i = rnd.nextInt(soundInsultAshley.length);
			res = soundInsultAshley[i];
		} else if(type == SOUND_SWOTW_JAMES) {
			int i = rnd.nextInt(soundSwotwJames.length);
			res = soundSwotwJames[i];
		} else {
			int i = rnd.nextInt(soundSwotwAshley.length);
			res = soundSwotwAshley[i];
		}
		mp = MediaPlayer.create(context, res);
		int duration = mp.getDuration();
		// On completion the player is released and cleared, which re-enables touches. If a
		// follow-up is queued, it is started with the queued move value used as the sound type.
		// For example, ashleyNext == MOVE_NEXT (1) plays a SOUND_ASHLEY clip, and jamesNext ==
		// MOVE_START (2) plays a SOUND_JAMES clip. The ashley queue is checked first.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer lmp) {
					lmp.release();
					mp = null;
					synchronized(getHolder()) {
						if(ashleyNext != MOVE_NONE) {
							startMoveAshley(ashleyNext);
						} else if(jamesNext != MOVE_NONE) {
							startMoveJames(jamesNext);
						}
					}
				}
			});
			mp.start();
			return duration;
	}

	/**
	 * Sets MOVE_START so the next updatePhysics call picks a random first move, and resets the
	 * head to rest. The start time is taken before the clip is created, so clip loading time
	 * counts toward the first step. Only a SWOTW clip queues a follow-up. Because the follow-up
	 * clip queues nothing, the chain stops after one extra clip.
	 */
	private void startMoveAshley(int type)
	{
		ashleyStartTime = System.nanoTime() / 1000000;
		ashleyMove = MOVE_START;
		ashleyHeadRotate = 0.0f;
		ashleyHeadTranslateY = 0.0f;
		ashleyMoveTime = startSound(type);
		if(type == SOUND_SWOTW_ASHLEY) {
			ashleyNext = MOVE_NEXT;
		} else {
			ashleyNext = MOVE_NONE;
		}
	}

	/**
	 * Mirrors startMoveAshley. Here the queued value is MOVE_START, which the completion listener
	 * turns into a SOUND_JAMES clip.
	 */
	private void startMoveJames(int type)
	{
		jamesStartTime = System.nanoTime() / 1000000;
		jamesMove = MOVE_START;
		jamesHeadRotate = 0.0f;
		jamesHeadTranslateY = 0.0f;
		jamesMoveTime = startSound(type);
		if(type == SOUND_SWOTW_JAMES) {
			jamesNext = MOVE_START;
		} else {
			jamesNext = MOVE_NONE;
		}
	}

	/**
	 * Flips between the two modes. Drawing and the ashley text button read the result.
	 */
	private void switchAshleyMode()
	{
		if(ashleyMode == ASHLEY_MODE_NORMAL) {
			ashleyMode = ASHLEY_MODE_INSULT;
		} else {
			ashleyMode = ASHLEY_MODE_NORMAL;
		}
	}

	// Returns true while the move is still in progress.
	private boolean updateNoMove(float diff, float time)
	{
		return !(diff > time);
	}

	/**
	 * Advances a tilt step lasting time ms. During the first half, the head rotates by rot degrees
	 * and rises by len SVG units. During the second half, both are reversed. Each call adds an
	 * amount proportional to the elapsed fraction to the stored values rather than setting them.
	 * For example, time 200, rot 8, diff 50 adds 8 × 50 / 100 = 4 degrees. Returns false once diff
	 * exceeds time.
	 */
	private boolean updateTilt(float diff, boolean james, float time, float len, float rot)
	{
		float rotate;
		float translate;
		if(james) {
			rotate = jamesHeadRotate;
			translate = jamesHeadTranslateY;
		} else {
			rotate = ashleyHeadRotate;
			translate = ashleyHeadTranslateY;
		}
		if(diff < time * 0.5f) {
			rotate += rot * diff / (time * 0.5f);
			translate -= len * diff / (time * 0.5f);
		} else if(diff < time) {
			rotate -= (diff - time * 0.5f) * rot / (time * 0.5f);
			translate += (diff - time * 0.5f) * len / (time * 0.5f);
		}
		if(james) {
			jamesHeadRotate = rotate;
			jamesHeadTranslateY = translate;
		} else {
			ashleyHeadRotate = rotate;
			ashleyHeadTranslateY = translate;
		}
		return !(diff > time);
	}

	/**
	 * Same timing as updateTilt, but only the vertical offset changes. The head moves up by len
	 * during the first half and back down during the second.
	 */
	private boolean updateLift(float diff, boolean james, float time, float len)
	{
		float translate;
		if(james) {
			translate = jamesHeadTranslateY;
		} else {
			translate = ashleyHeadTranslateY;
		}
		if(diff < time * 0.5f) {
			translate -= len * diff / (0.5f * time);
		} else if(diff < time) {
			translate += (diff - time * 0.5f) * len / (0.5f * time);
		}
		if(james) {
			jamesHeadTranslateY = translate;
		} else {
			ashleyHeadTranslateY = translate;
		}

		return !(diff > time);
	}

	/**
	 * time must be in milliseconds on the System.nanoTime clock, because the move start times are
	 * taken from that clock and subtracted from it. Only one figure animates at a time. James is
	 * chosen whenever jamesMove is not MOVE_NONE, and the other figure's head is held at rest.
	 */
	public void updatePhysics(long time)
	{
		if(snowFlakeMode) {
			if(lastSnowTime == 0L) {
				lastSnowTime = time;
			}
			updateSnowflakes(time - lastSnowTime);
			lastSnowTime = time;
		}

		boolean james;
		float moveTime;
		float diff;
		
		// MOVE_NEXT counts as idle here. A figure that is waiting for its clip to end stays still
		// but keeps blocking touches.
		if(((jamesMove != MOVE_NONE) && (jamesMove != MOVE_NEXT)) ||
		    ((ashleyMove != MOVE_NONE) && (ashleyMove != MOVE_NEXT))) {
			if(jamesMove != MOVE_NONE) {
				james = true;
				moveTime = jamesMoveTime;
				diff = (float)time - jamesStartTime;
				ashleyHeadRotate = 0.0f;
				ashleyHeadTranslateY = 0.0f;
			} else {
				james = false;
				moveTime = ashleyMoveTime;
				diff = (float)time - ashleyStartTime;
				jamesHeadRotate = 0.0f;
				jamesHeadTranslateY = 0.0f;
			}

			// Each step lasts 200 to 300 ms, capped at the remaining clip time. A new value is
			// drawn on every call.
			float duration = rnd.nextFloat() * 100.0f + 200.0f;
			if(duration > moveTime) {
				duration = moveTime;
			}

			boolean ret = false;
			int move;
			if(james) {
				move = jamesMove;
			} else {
				move = ashleyMove;
			}
			// MOVE_START matches none of these branches, so ret stays false. That finished-step
			// path turns it into a random tilt or lift on the first frame.
			if(move == MOVE_TILTRIGHT) {
				ret = updateTilt(diff, james, duration, 8.0f, 8.0f);
			} else if(move == MOVE_TILTLEFT) {
				ret = updateTilt(diff, james, duration, 8.0f, -8.0f);
			} else if(move == MOVE_LIFT) {
				ret = updateLift(diff, james, duration, 8.0f);
			}

			// When a step ends, its elapsed time is subtracted from the clip time. While more than
			// 100 ms remain, another random move from 3 to 5 follows. For example, a 1000 ms clip
			// leaves 750 ms after a 250 ms step, so another move is picked. Otherwise the figure
			// goes to MOVE_NEXT if a follow-up is queued, or to MOVE_NONE if not.
			if(!ret) {
				float newMoveTime = moveTime - diff;
				if(newMoveTime > 100.0f) {
					move = MOVE_TILTRIGHT + rnd.nextInt(MOVE_LIFT - MOVE_TILTRIGHT + 1);
				} else {
					if(james) {
						move = jamesNext;
					} else {
						move = ashleyNext;
					}
					if(move != MOVE_NONE) {
						move = MOVE_NEXT;
					} else {
						move = MOVE_NONE;
					}
				}
				if(james) {
					jamesMove = move;
					jamesMoveTime = newMoveTime;
					jamesStartTime = System.nanoTime() / 1000000;
				} else {
					ashleyMove = move;
					ashleyMoveTime = newMoveTime;
					ashleyStartTime = System.nanoTime() / 1000000;
				}
			}
		} else {
			jamesHeadRotate = 0.0f;
			jamesHeadTranslateY = 0.0f;
			ashleyHeadRotate = 0.0f;
			ashleyHeadTranslateY = 0.0f;
		}
	}

	/**
	 * Hit tests use the scaled picture rectangles, so a tap on a displaced head counts only inside
	 * the body box. Each event returns true, so the rest of each gesture keeps arriving here, but
	 * only ACTION_DOWN acts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		if(action == MotionEvent.ACTION_DOWN) {
			synchronized(getHolder()) {
				float x = event.getX();
				float y = event.getY();

				float ax1 = ashleyTranslateX;
				float ax2 = ashleyTranslateX + pictureAshleyBody.getWidth() * svgScale;
				float ay1 = ashleyTranslateY;
				float ay2 = ashleyTranslateY + pictureAshleyBody.getHeight() * svgScale;

				float jx1 = jamesTranslateX;
				float jx2 = jamesTranslateX + pictureJamesBody.getWidth() * svgScale;
				float jy1 = jamesTranslateY;
				float jy2 = jamesTranslateY + pictureJamesBody.getHeight() * svgScale;

				// Both boxes are checked independently. A tap inside both would call selectAshley
				// and then selectJames.
				if(isWidgetConfig) {
					TFWidgetConfig activity = (TFWidgetConfig)context;
					if(x >= ax1 && x <= ax2 && y >= ay1 && y <= ay2) {
                                                activity.selectAshley();
					}
					if(x >= jx1 && x <= jx2 && y >= jy1 && y <= jy2) {
						activity.selectJames();
					}	
				} else if(jamesMove != MOVE_NONE ||
				   ashleyMove != MOVE_NONE ||
				   mp != null) {
					// Ignore touches while something is happening.
				} else {
					// The logo is loaded only outside widget-config mode.
					float lx1 = logoTranslateX;
					float lx2 = logoTranslateX + pictureLogo.getWidth() * logoScale;
					float ly1 = logoTranslateY;
					float ly2 = logoTranslateY + pictureLogo.getHeight() * logoScale;

					// Targets are tested in a fixed priority order: ashley body, james body, logo,
					// ashley text, james text, instant text. Only the first hit acts.
					if(x >= ax1 && x <= ax2 && y >= ay1 && y <= ay2) {
						switchAshleyMode();
					} else if(x >= jx1 && x <= jx2 && y >= jy1 && y <= jy2) {
						startMoveJames(SOUND_RANT_JAMES);
					} else if(x >= lx1 && x <= lx2 && y >= ly1 && y <= ly2) {
						startMoveAshley(SOUND_INTRO_ASHLEY);
					} else if(x >= textAshleyTranslateX &&
						x <= textAshleyTranslateX + pictureTextAshley.getWidth() * textScale &&
						y >= textAshleyTranslateY &&
						y <= textAshleyTranslateY + pictureTextAshley.getHeight() * textScale) {
						if(ashleyMode == ASHLEY_MODE_NORMAL) {
							startMoveAshley(SOUND_SWOTW_ASHLEY);
						} else {
							startMoveAshley(SOUND_INSULT_ASHLEY);
						}
					} else if(x >= textJamesTranslateX &&
						x <= textJamesTranslateX + pictureTextJames.getWidth() * textScale &&
						y >= textJamesTranslateY &&
						y <= textJamesTranslateY + pictureTextJames.getHeight() * textScale) {
						startMoveJames(SOUND_SWOTW_JAMES);
					} else if(x >= textInstantTranslateX &&
						x <= textInstantTranslateX + pictureTextInstant.getWidth() * textInstantScale &&
						y >= textInstantTranslateY &&
						y <= textInstantTranslateY + pictureTextInstant.getHeight() * textInstantScale) {
						// The instant button picks either figure with equal probability and plays
						// a clip from that figure's general pool.
						if(rnd.nextInt(2) == 0) {
							startMoveAshley(SOUND_ASHLEY);
						} else {
							startMoveJames(SOUND_JAMES);
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Each element resets the saved matrix, then applies its own transforms. Canvas operations
	 * apply to the picture in reverse order, so the picture is scaled first, then translated, then
	 * rotated about the pivot. Paint order sets stacking: buttons and logo, james body, james head
	 * and hat, ashley head and hat, ashley body over its head, then snow on top.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		if(canvas != null) {
			canvas.drawColor(Color.BLACK);

			Matrix original = canvas.getMatrix();

			// Widget config mode only shows the select text, no logo or buttons.
                        if(isWidgetConfig) {
				canvas.translate(textWidgetConfTranslateX, textWidgetConfTranslateY);
				canvas.scale(textWidgetConfScale, textWidgetConfScale);
				canvas.drawPicture(pictureTextWidgetConf);
			} else {
				canvas.translate(logoTranslateX, logoTranslateY);
				canvas.scale(logoScale, logoScale);
				canvas.drawPicture(pictureLogo);

				canvas.setMatrix(original);
				canvas.translate(textAshleyTranslateX, textAshleyTranslateY);
				canvas.scale(textScale, textScale);
				canvas.drawPicture(pictureTextAshley);

				canvas.setMatrix(original);
				canvas.translate(textJamesTranslateX, textJamesTranslateY);
				canvas.scale(textScale, textScale);
				canvas.drawPicture(pictureTextJames);

				canvas.setMatrix(original);
				canvas.translate(textInstantTranslateX, textInstantTranslateY);
				canvas.scale(textInstantScale, textInstantScale);
				canvas.drawPicture(pictureTextInstant);
			}

			canvas.setMatrix(original);
			canvas.translate(jamesTranslateX, jamesTranslateY);
			canvas.scale(svgScale, svgScale);
			canvas.drawPicture(pictureJamesBody);

			canvas.setMatrix(original);

			canvas.rotate(jamesHeadRotate, jamesHeadCenterX, jamesHeadCenterY);
			// The head offset is in SVG units, so it is multiplied by svgScale here. The rotation
			// pivot is already in screen pixels.
			canvas.translate(jamesHeadTranslateX * svgScale, jamesHeadTranslateY * svgScale);
			canvas.translate(jamesTranslateX, jamesTranslateY);
			canvas.scale(svgScale, svgScale);
			canvas.drawPicture(pictureJamesHead);

			if(!isWidgetConfig && santaMode) {
				canvas.setMatrix(original);
				// The santa hat first rotates with the head, then by its own fixed angle. This
				// keeps it on the head during tilts.
				canvas.rotate(jamesHeadRotate, jamesHeadCenterX, jamesHeadCenterY);
				// render around JHC
				canvas.rotate(santahatJRotate, santahatJCenterX, santahatJCenterY);
				canvas.translate(santahatJTranslateX, santahatJTranslateY);
				canvas.translate(jamesHeadTranslateX * svgScale, jamesHeadTranslateY * svgScale);
				canvas.translate(jamesTranslateX, jamesTranslateY);
				canvas.scale(svgScale * santahatJScale, svgScale * santahatJScale);
				canvas.drawPicture(pictureSantahat);
			}

			canvas.setMatrix(original);
			canvas.rotate(ashleyHeadRotate, ashleyHeadCenterX, ashleyHeadCenterY);
			canvas.translate(ashleyHeadTranslateX * svgScale, ashleyHeadTranslateY * svgScale);
			canvas.translate(ashleyTranslateX, ashleyTranslateY);
			canvas.scale(svgScale, svgScale);
			if(ashleyMode == ASHLEY_MODE_NORMAL) {
				canvas.drawPicture(pictureAshleyHead);

				if(!isWidgetConfig && santaMode) {
					canvas.setMatrix(original);
					canvas.rotate(ashleyHeadRotate, ashleyHeadCenterX, ashleyHeadCenterY);
					// render around AHC
					canvas.rotate(santahatARotate, santahatACenterX, santahatACenterY);
					canvas.translate(santahatATranslateX, santahatATranslateY);
					canvas.translate(ashleyHeadTranslateX * svgScale, ashleyHeadTranslateY * svgScale);
					canvas.translate(ashleyTranslateX, ashleyTranslateY);
					canvas.scale(svgScale * santahatAScale, svgScale * santahatAScale);
					canvas.drawPicture(pictureSantahat);
				}
			} else {
				// Insult mode draws a different head and a top hat. The santa hat is skipped even
				// in the santa date range.
				canvas.drawPicture(pictureAshleyHeadInsult);
				canvas.setMatrix(original);
				canvas.rotate(ashleyHeadRotate, ashleyHeadCenterX, ashleyHeadCenterY);
				canvas.translate(tophatTranslateX, tophatTranslateY);
				canvas.translate(ashleyHeadTranslateX * svgScale, ashleyHeadTranslateY * svgScale);
				canvas.translate(ashleyTranslateX, ashleyTranslateY);
				canvas.scale(svgScale * tophatScale, svgScale * tophatScale);
				canvas.drawPicture(pictureTophat);
			}

			canvas.setMatrix(original);
			canvas.translate(ashleyTranslateX, ashleyTranslateY);
			canvas.scale(svgScale, svgScale);
			canvas.drawPicture(pictureAshleyBody);

			if(!isWidgetConfig && snowFlakeMode && showSnowflakes) {
				for(int i = 0 ; i < NUM_SNOWFLAKES ; i++) {
					Picture picSnow = pictureSnowflake[snowflakeType[i]];
					canvas.setMatrix(original);
					canvas.translate(snowflakeTranslateX[i], snowflakeTranslateY[i]);
					canvas.scale(snowflakeScale[i], snowflakeScale[i]);
					// The pivot is in unscaled picture units because rotate follows scale. This
					// makes the flake spin about its own center.
					canvas.rotate(snowflakeRotate[i], picSnow.getWidth() / 2, 
						picSnow.getHeight() / 2);
					canvas.drawPicture(picSnow);
				}
			}
			
			canvas.setMatrix(original);
		}
	}

	/**
	 * Recomputes the whole layout from the new size. A square surface takes the portrait branch.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		surfaceWidth = width;
		surfaceHeight = height;

		// In widget-config layout the prompt text spans 90% of the width. The figures fill the
		// height below it in landscape, or use 45% of the height in portrait.
		if(isWidgetConfig) {
			if(surfaceWidth > surfaceHeight) {
				textWidgetConfScale = (surfaceWidth * 0.9f) / pictureTextWidgetConf.getWidth();
				float textWidgetConfWidth = pictureTextWidgetConf.getWidth() * textWidgetConfScale;
				float textWidgetConfHeight = pictureTextWidgetConf.getHeight() * textWidgetConfScale;

				svgScale = (surfaceHeight - textWidgetConfHeight - 20 * density) / pictureJamesBody.getHeight();

				textWidgetConfTranslateX = (surfaceWidth - textWidgetConfWidth) / 2;
				textWidgetConfTranslateY = 10 * density;
				jamesTranslateX = surfaceWidth - svgScale * pictureJamesBody.getWidth() - 40 * density;
				jamesTranslateY = textWidgetConfScale * pictureTextWidgetConf.getHeight() + 10 * density;
				ashleyTranslateX = 40 * density;
				ashleyTranslateY = textWidgetConfScale * pictureTextWidgetConf.getHeight() + 20 * density;
			} else {
				svgScale = (surfaceHeight * 0.45f) / pictureJamesBody.getHeight();
				textWidgetConfScale = (surfaceWidth * 0.9f) / pictureTextWidgetConf.getWidth();
				float textWidgetConfWidth = pictureTextWidgetConf.getWidth() * textWidgetConfScale;

				textWidgetConfTranslateX = (surfaceWidth - textWidgetConfWidth) / 2;
				textWidgetConfTranslateY = 10 * density;
				jamesTranslateX = surfaceWidth - svgScale * pictureJamesBody.getWidth() - 10 * density;
				jamesTranslateY = surfaceHeight - svgScale * pictureJamesBody.getHeight() - 20 * density;
				ashleyTranslateX = 10 * density;
				ashleyTranslateY = textWidgetConfScale * pictureTextWidgetConf.getHeight() + 20 * density;
			}
		} else {
			// Landscape puts the figures on the left and the logo and buttons in a right-hand
			// column. With width 1280 and density 2, the logo is scaled to 1280 × 0.5 − 20 = 620
			// px wide and placed at x = 1280 − 620 − 20 = 640. The text buttons are 384 px wide,
			// and the instant button is 1.3 times that.
			if(surfaceWidth > surfaceHeight) {
				svgScale = (surfaceHeight - 60 * density) / pictureJamesBody.getHeight();
				logoScale = ((surfaceWidth * 0.50f) - 10 * density) / pictureLogo.getWidth();
				textScale = (surfaceWidth * 0.30f) / pictureTextAshley.getWidth();
				textInstantScale = textScale * 1.3f;
				jamesTranslateX = surfaceWidth * 0.65f - svgScale * pictureJamesBody.getWidth() - 10 * density;
				jamesTranslateY = 30 * density;
				ashleyTranslateX = 10 * density;
				ashleyTranslateY = 40 * density;
				float logoWidth = pictureLogo.getWidth() * logoScale;
				logoTranslateX = surfaceWidth - logoWidth - 10 * density;
				logoTranslateY = 5 * density;
				textAshleyTranslateX = surfaceWidth - (pictureTextAshley.getWidth() * textScale) - 10 * density;
				textAshleyTranslateY = logoTranslateY + logoScale * pictureLogo.getHeight() + 20 * density;
				textJamesTranslateX = textAshleyTranslateX;
				textJamesTranslateY = textAshleyTranslateY + textScale * pictureTextAshley.getHeight() + 20 * density;
				textInstantTranslateX = surfaceWidth - (pictureTextInstant.getWidth() * textInstantScale) - 10 * density;
				textInstantTranslateY = textJamesTranslateY + textScale * pictureTextJames.getHeight() + 20 * density;
			} else {
				svgScale = (surfaceHeight * 0.50f) / pictureJamesBody.getHeight();
				logoScale = (surfaceWidth - 20 * density) / pictureLogo.getWidth();
				// Portrait scales the ashley text to exactly half the width. Its x is therefore
				// (w/2 − w/2) / 2 = 0, and the james text is right-aligned on the same row. The
				// instant button sits centred 20 dp above the bottom edge.
				textScale = (surfaceWidth / 2.0f) / pictureTextAshley.getWidth();
				textInstantScale = textScale * 1.3f;
				float logoWidth = pictureLogo.getWidth() * logoScale;
				float logoHeight = pictureLogo.getHeight() * logoScale;

				jamesTranslateX = surfaceWidth - svgScale * pictureJamesBody.getWidth() - 10 * density;
				jamesTranslateY = logoHeight - 20 * density;
				ashleyTranslateX = 10 * density;
				ashleyTranslateY = logoHeight - 10 * density;
				logoTranslateX = (surfaceWidth - logoWidth) / 2;
				logoTranslateY = 5 * density;
				textAshleyTranslateX = (surfaceWidth / 2.0f - textScale * pictureTextAshley.getWidth()) / 2.0f;
				textAshleyTranslateY = surfaceHeight - textInstantScale * pictureTextInstant.getHeight() -
					textScale * pictureTextAshley.getHeight() - 30 * density;
				textJamesTranslateX = surfaceWidth - textAshleyTranslateX - (textScale * pictureTextJames.getWidth());
				textJamesTranslateY = textAshleyTranslateY;
				textInstantTranslateX = (surfaceWidth - textInstantScale * pictureTextInstant.getWidth()) / 2.0f;
				textInstantTranslateY = surfaceHeight - textInstantScale * pictureTextInstant.getHeight() - 20 * density;
			}

			// Hat offsets are stored in pixels relative to the figure's scaled SVG space. They
			// must be recomputed whenever svgScale changes.
			tophatScale = 0.4f;
			tophatTranslateX = 80.0f * svgScale * tophatScale;
			tophatTranslateY = -340.0f * svgScale * tophatScale;
			
			santahatAScale = 0.9f;
			santahatATranslateX = -50.0f * svgScale * santahatAScale;
			santahatATranslateY = -110.0f * svgScale * santahatAScale;
			santahatARotate = -20.0f;

			santahatJScale = 0.95f;
			santahatJTranslateX = 90.0f * svgScale * santahatJScale;
			santahatJTranslateY = -110.0f * svgScale * santahatJScale;
			santahatJRotate = -5.0f;

			// Respawns all flakes now that surfaceWidth and surfaceHeight hold real values.
			resetSnowflakes();
		}

		// The head pivots are fixed SVG points on each figure, converted to screen pixels. They
		// are computed in both modes because heads are drawn in both.
		jamesHeadCenterX = 206.0f * svgScale + jamesTranslateX;
		jamesHeadCenterY = 128.0f * svgScale + jamesTranslateY;
		ashleyHeadCenterX = 152.0f * svgScale + ashleyTranslateX;
		ashleyHeadCenterY = 145.0f * svgScale + ashleyTranslateY;

		// Hat pivots are computed from the hat offsets only, in the same pixel frame those offsets
		// use. In widget-config mode the offsets keep their previous values, or their default 0.
		santahatACenterX = 122.0f * svgScale + santahatATranslateX;
		santahatACenterY = 55.0f * svgScale + santahatATranslateY;
		santahatJCenterX = 122.0f * svgScale + santahatJTranslateX;
		santahatJCenterY = 55.0f * svgScale + santahatJTranslateY;
	}

	/**
	 * A new thread is started only if none exists or the previous one has stopped running. This
	 * keeps a single draw loop across surface recreation.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		if(thread == null || !thread.isRunning()) {
			thread = new DrawThread(holder, this);
			thread.setRunning(true);
			thread.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// setRunning(false) is expected to end the thread's loop. join is retried after each
		// interrupt until the thread has finished, so no drawing can touch the destroyed surface.
		boolean retry = true;
		thread.setRunning(false);
		while(retry) {
			try {
				thread.join();
				retry = false;
			} catch(InterruptedException e) {
			}
		}

		// Releasing the player stops playback with the surface gone, and its completion listener
		// will not run afterwards. Both figures therefore go idle and drop any queued follow-up.
		if(mp != null) {
			mp.release();
			mp = null;
			ashleyMove = ashleyNext = MOVE_NONE;
			jamesMove = jamesNext = MOVE_NONE;
		}
	}
}
