/*
 * Launcher activity for the game. It sets the engine config and itself as instance, builds the
 * billing client, starts the store connection, optionally signs in, and shows a
 * BrickBreakerSurface. Pause and resume pass on to the surface's GL thread, the STApplication
 * instance and the GameAppDelegate callbacks. The sendTracker helpers send each event or exception
 * to both GAI and Firebase analytics.
 */
package com.evvitro.games.brickbreaker;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.brickbreaker.interop.GameAppDelegate;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.faextension.FIRAnalytics;
import com.evvitro.games.lib.gaiextension.GAI;
import com.evvitro.games.lib.interop.NSDictionary;

import java.util.List;

/**
 * The launcher activity: sets up billing and sign-in, shows the game's GL surface, and passes the
 * activity lifecycle on to the application and the app delegate.
 */
public class MainActivity extends STMainActivity {

	public static MainActivity instance;

	public BrickBreakerSurface surface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The engine config is set up and instance is published before super.onCreate, so both are
		// already in place for anything the superclass does during creation.
		STAppConfig.Init();
		instance = this;
		super.onCreate(savedInstanceState);
		// Must be set before the surface is built below, since BrickBreakerRenderer creates the
		// Application from this shared context.
		STApplication.context = this;

		// A finished purchase is granted and consumed the same way as one left over from before
		billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				// Only an OK result while a Game exists triggers the check; any other callback
				// does nothing here.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && Game.game() != null) {
					Game.game().CheckUnconsumedItems();
				}
			}
		}).build();
		IAPManager.StartConnection();

		// Sign-in starts at launch only when the stored autoSignIn setting is true.
		if (STUserDataManager.autoSignIn.value) {
			signIn(false, true);
		}

		surface = new BrickBreakerSurface(this);
		setContentView(surface);
	}

	/**
	 * The GL thread is stopped first, so the game is paused while nothing else runs on it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		surface.onPause();
		// The instance is still null until the renderer has created the application, so an early
		// pause skips it.
		if (STApplication.instance != null) {
			STApplication.instance.__onPause();
		}
		// The delegate's background callbacks run only once a Game exists.
		if (Game.game() != null) {
			GameAppDelegate.getInstance().applicationWillResignActive(null);
			GameAppDelegate.getInstance().applicationDidEnterBackground(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume runs in the reverse order of onPause: the delegate first, then the application,
		// and the GL thread last.
		GameAppDelegate.getInstance().applicationWillEnterForeground(null);
		GameAppDelegate.getInstance().applicationDidBecomeActive(null);
		// __onResume also needs the application to be initialized, not just to exist.
		if (STApplication.instance != null && STApplication.instance.initialized) {
			STApplication.instance.__onResume();
		}
		surface.onResume();
	}

	public void sendTrackerEvent(String category, String action) {
		GAI.sendEventsToDefaultTrackerWithCategory(category, action, new Object[] {});
		FIRAnalytics.sendEventsWithCategory(category, action, new NSDictionary<String, String>());
	}

	public void sendTrackerEvent(String category, String action, long value) {
		// The value goes as a boxed Long in GAI's key/value array and as its decimal string under
		// "Value" for Firebase.
		GAI.sendEventsToDefaultTrackerWithCategory(category, action, new Object[] {"Value", Long.valueOf(value)});
		NSDictionary<String, String> args = new NSDictionary<String, String>();
		args.setObject(String.valueOf(value), "Value");
		FIRAnalytics.sendEventsWithCategory(category, action, args);
	}

	public void sendTrackerException(String msg, StackTraceElement[] stack) {
		// A null message becomes empty so the frames can still be appended, each on its own "at"
		// line.
		StringBuilder description = new StringBuilder(msg != null ? msg : "");
		for (StackTraceElement element : stack) {
			description.append("\n  at ").append(element.toString());
		}
		sendTrackerException(description.toString());
	}

	public void sendTrackerException(String msg) {
		GAI.sendEventsToDefaultTrackerWithCategory("Exception", msg, new Object[] {});
		FIRAnalytics.sendEventsWithCategory("Exception", msg, new NSDictionary<String, String>());
	}
}
