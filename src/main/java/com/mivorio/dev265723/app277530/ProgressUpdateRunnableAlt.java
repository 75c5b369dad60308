/*
 * Shows the bound audio service's position on the seek bar and elapsed text, or only the text
 * without a seek bar, and while playing reposts positionUpdater after 1000 ms, so updates repeat
 * until playback stops.
 */
package com.mivorio.dev265723.app277530;

final class ProgressUpdateRunnableAlt
implements Runnable
{
	final Radio38106 radio;

	ProgressUpdateRunnableAlt(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if (radio.audioService != null)
		{
			if (radio.seekBar != null)
			{
				int progress = radio.audioService.getCurrentPosition();
				// A position of -1 shows as 0:00 while the seek bar is still given -1.
				if (progress != -1)
				{
					radio.seekBar.setProgress(progress);
					radio.setElapsedText(TimeFormatter.format(progress));
				}
				else
				{
					radio.seekBar.setProgress(progress);
					radio.setElapsedText("0:00");
				}

				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.positionUpdater, 1000);
			}
			else
			{
				// With no seek bar only the time text updates.
				int progress = radio.audioService.getCurrentPosition();
				if (progress != -1)
				{
					radio.setElapsedText(TimeFormatter.format(progress));
				}
				else
				{
					radio.setElapsedText("0:00");
				}

				if (radio.audioService.isPlaying())
					radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
			}
		}
	}
}
