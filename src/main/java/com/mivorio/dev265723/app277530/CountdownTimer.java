package com.mivorio.dev265723.app277530;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread now and then every half second until stopped.
 */
final class CountdownTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	CountdownTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		handler.removeCallbacks(repeat);
		repeat.run();
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
