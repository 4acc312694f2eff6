package com.commonsware.android.shaker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Stand-in for the Shaker helper, which no registry serves, written from its caller's use.
 * new Shaker(context, threshold, gap, interval, callback): threshold is the acceleration in g
 * that counts as shaking, gap the milliseconds it must stay below the threshold before the shake
 * has stopped, interval the accelerometer's sampling period in milliseconds. close() unregisters
 * the listener.
 */
public class Shaker implements SensorEventListener {
	public interface Callback {
		void shakingStarted();
		void shakingStopped();
	}

	private final double threshold;
	private final long gap;
	private final Callback callback;
	private final SensorManager manager;
	private long lastShakeTime = 0;

	public Shaker(Context context, double threshold, long gap, long interval, Callback callback)
	{
		this.threshold = threshold;
		this.gap = gap;
		this.callback = callback;
		manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if(accelerometer != null) {
			manager.registerListener(this, accelerometer, (int)(interval * 1000));
		}
	}

	public void close()
	{
		manager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.uptimeMillis();
		if(force > threshold) {
			if(lastShakeTime == 0) {
				callback.shakingStarted();
			}
			lastShakeTime = now;
		} else if(lastShakeTime != 0 && now - lastShakeTime > gap) {
			lastShakeTime = 0;
			callback.shakingStopped();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
