package com.mivorio.dev265723.app277530;

/**
 * Holds the stream source whose refresh RefreshRunnable runs.
 */
final class Refresher
{
	final StreamSource target;

	Refresher(StreamSource target)
	{
		this.target = target;
	}
}
