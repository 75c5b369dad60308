/*
 * Sets a Radio38104 screen's seek bar and current time text from the audio service position, and
 * reposts radio.timeUpdater every second while playing; without a service it does nothing.
 */
package com.mivorio.dev265723.app277530;

final class TimeUpdateRunnable
implements Runnable
{
	final Radio38104 radio;

	TimeUpdateRunnable(Radio38104 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if (radio.audioService != null)
		{
			int progress = radio.audioService.getCurrentPosition();
			if (radio.seekBar != null)
			{
				radio.seekBar.setProgress(progress);
			}
			// 75000 ms gives 75 s, shown as 1:15; -1 shows as 0:00.
			radio.setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

			if (radio.audioService.isPlaying())
			{
				if (radio.seekBar != null)
					radio.seekBar.postDelayed(radio.timeUpdater, 1000);
				else
					radio.currentTimeView.postDelayed(radio.timeUpdater, 1000);
			}
		}
	}
}
