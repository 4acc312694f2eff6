/*
 * Runs the view's frame loop off the UI thread: each pass locks the canvas, advances physics and
 * draws under the holder lock, then posts, until running is cleared.
 */
package org.dorsaria.tomas.tfswotw;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draw loop of TFSurfaceView. Each frame runs under the holder lock, which touch handling and
 * the completion listener share, on the System.nanoTime() / 1000000 clock of the start times.
 */
public class DrawThread extends Thread {
	private SurfaceHolder holder;
	private TFSurfaceView view;
	/**
	 * Volatile, so setRunning(false) from another thread ends the loop after the current frame.
	 */
	private volatile boolean running = false;

	public DrawThread(SurfaceHolder holder, TFSurfaceView view)
	{
		this.holder = holder;
		this.view = view;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public boolean isRunning()
	{
		return running;
	}

	@Override
	public void run()
	{
		while(running) {
			Canvas canvas = holder.lockCanvas();
			try {
				synchronized(holder) {
					view.updatePhysics(System.nanoTime() / 1000000);
					view.onDraw(canvas);
				}
			} finally {
				// lockCanvas gives null without a surface, so only a canvas actually locked is
				// posted.
				if(canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
