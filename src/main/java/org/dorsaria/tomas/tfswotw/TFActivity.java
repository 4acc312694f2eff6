/*
 * Fills the window with a TFSurfaceView built from the display's density and a false third
 * argument.
 */
package org.dorsaria.tomas.tfswotw;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Launcher activity: shows the two figures full screen.
 */
public class TFActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setContentView(new TFSurfaceView(this, metrics.density, false));
	}
}
