package com.mivorio.dev265723.app277530;

import java.util.Locale;

/**
 * Formats a playback position for the time views.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from one hour on; a negative position counts as 0.
	 */
	static String format(int milliseconds) {
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
