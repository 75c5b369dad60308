/*
 * Each run calls beforeRefresh and then refresh on host.target, in that order.
 */
package com.mivorio.dev265723.app277530;

final class RefreshRunnable
implements Runnable
{
	final Refresher host;

	RefreshRunnable(Refresher host)
	{
		this.host = host;
	}

	@Override
	public final void run()
	{
		host.target.beforeRefresh();
		host.target.refresh();
	}
}
