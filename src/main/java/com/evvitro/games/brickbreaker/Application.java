package com.evvitro.games.brickbreaker;

import android.content.Context;

import com.evvitro.games.brickbreaker.interop.GameAppDelegate;
import com.evvitro.games.brickbreaker.interop.GameViewController;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.iap.IAPManager;

/**
 * The game's application: loading resources runs the view controller's start chain, and every
 * frame drives the view controller's update and draw.
 */
public class Application extends STApplication {

	public Application(String name, Context context) {
		super(name, context);
		this.name = name;
	}

	@Override
	public void init() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * Runs on every surface creation; setupGL builds the Game the first time and rebinds the GL
	 * state after a lost context.
	 */
	@Override
	public void reloadResources() {
		GameViewController gvc = GameViewController.getGameViewController();
		gvc.viewDidLoad();
		// The target frame rate is read after viewDidLoad has run.
		STApplicationRenderer.setTargetFPS(gvc.preferredFramesPerSecond);
		// Only the first surface creation launches the game; a later one finds game set and only
		// rebinds GL below.
		if (gvc.game == null) {
			GameAppDelegate.getInstance().applicationDidFinishLaunchingWithOptions(null, null);
		}
		gvc.setupGL();
	}

	@Override
	public void surfaceChanged(int width, int height) {
	}

	@Override
	public void update(float dt) {
		GameViewController.getGameViewController().__update(dt);
		IAPManager.update(dt);
	}

	@Override
	public void draw() {
		GameViewController.getGameViewController().__draw();
	}
}
