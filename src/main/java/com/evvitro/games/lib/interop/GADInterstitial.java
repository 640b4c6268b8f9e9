/*
 * Shows an interstitial by posting displayInterstitial(true) to the main activity's UI thread,
 * ignoring its view controller argument, and reports readiness from a static flag on that
 * activity.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.app.STMainActivity;

public class GADInterstitial
{
	public void presentFromRootViewController(GLKViewController rootViewController)
	{
		STMainActivity.instance.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
				STMainActivity.instance.displayInterstitial(true);
				}
			}
		);
		
	}

	public boolean isReady()
	{
		return STMainActivity.admobAdIsready;
	}
}
