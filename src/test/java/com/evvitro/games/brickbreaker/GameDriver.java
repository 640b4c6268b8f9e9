package com.evvitro.games.brickbreaker;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.game.Control;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.mission.Mission;
import com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPage;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.brickbreaker.interop.GameViewController;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.lib.util.FloatPoint;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a device would: MainActivity is launched, and the renderer's
 * surface callbacks and frames run on the GL surface's own thread (GLSurfaceView's EGL does not run
 * here, so nothing calls them by itself). Touches go in through the surface's onTouchEvent. Each
 * frame advances the clock by one frame's time.
 */
public class GameDriver {
	/**
	 * 20 ms per frame is 50 frames per second of game time.
	 */
	public static final long FRAME_MS = 20;

	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	private int width, height;
	private long downTime;

	public GameDriver start() {
		// A new process: the application and its view controller are made again
		STApplication.instance = null;
		GameViewController.instance = null;
		// The shared profile is cleared so it is loaded again from what was stored.
		Profile.sharedProfileRef().value = null;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs the main-thread work already posted without moving the clock forward.
		idle(0);
		width = activity.getResources().getDisplayMetrics().widthPixels;
		height = activity.getResources().getDisplayMetrics().heightPixels;
		final STApplicationRenderer renderer = activity.surface.renderer;
		onGLThread(new Runnable() {
			public void run() {
				// Called by hand with null GL arguments, because no EGL context exists under
				// Robolectric.
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, width, height);
			}
		});
		frames(2);
		return this;
	}

	/** Quits the running activity and starts the app again, keeping what it stored. */
	public GameDriver restart() {
		controller.pause().stop().destroy();
		return start();
	}

	public Game game() {
		return Game.game();
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs r on the surface's GL thread and waits for it, passing on what it throws. */
	public void onGLThread(final Runnable r) {
		final CountDownLatch done = new CountDownLatch(1);
		// Uses an array so the inner Runnable can set it; any Throwable is wrapped so it is
		// rethrown unchecked on the test thread.
		final RuntimeException[] failure = new RuntimeException[1];
		activity.surface.queueEvent(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = new RuntimeException(t);
				} finally {
					done.countDown();
				}
			}
		});
		try {
			// The wait is bounded, so a stuck GL thread fails the test instead of hanging it.
			if (!done.await(120, TimeUnit.SECONDS)) throw new IllegalStateException("GL thread did not answer");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) throw failure[0];
	}

	public void frames(int count) {
		final STApplicationRenderer renderer = activity.surface.renderer;
		for (int i = 0; i < count; i++) {
			// The clock moves forward before each frame, so the game sees FRAME_MS pass.
			idle(FRAME_MS);
			onGLThread(new Runnable() {
				public void run() {
					renderer.onDrawFrame(null);
				}
			});
		}
	}

	/** Runs frames until the condition holds; false if it did not within maxFrames. */
	public boolean framesUntil(java.util.function.BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			if (condition.getAsBoolean()) return true;
			frames(1);
		}
		// A final check after the last frame, so a condition met on frame maxFrames still counts.
		return condition.getAsBoolean();
	}

	private void touch(int action, float x, float y, long eventTime) {
		MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
		activity.surface.onTouchEvent(e);
		// The event goes back to MotionEvent's pool here, so the surface must not keep a reference
		// to it.
		e.recycle();
	}

	/** A tap at screen pixels. */
	public void tap(float x, float y) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, downTime);
		frames(1);
		// UP comes 50 ms after DOWN with a frame in between, so the game sees a short press.
		touch(MotionEvent.ACTION_UP, x, y, downTime + 50);
		frames(2);
	}

	/** A drag between screen pixels, in steps, one frame apart. */
	public void drag(float x1, float y1, float x2, float y2, int steps) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x1, y1, downTime);
		frames(1);
		for (int i = 1; i <= steps; i++) {
			// Moves start 200 ms after DOWN and are FRAME_MS apart; i / steps reaches the end
			// point on the last step.
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, downTime + 200 + i * FRAME_MS);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, x2, y2, downTime + 200 + (steps + 1) * FRAME_MS);
		frames(2);
	}

	/** Screen pixels per layout unit: layout units are 1080 across the short side. */
	public float layoutToScreen() {
		// For example, a 1080x1920 screen with viewSize.width 1080 gives 1.0.
		return Math.min(width, height) / game().viewSize.width;
	}

	/** A tap on a chamber of the campaign page shown, where the game scrolled it. */
	public void tapChamber(CampaignMenuPage page, int chamberIndex) {
		FloatPoint position = page.positionOfChamber(chamberIndex);
		// Adds the page's vertical offset at drawScale and subtracts the game's current scroll, as
		// the page is drawn.
		float y = position.y + (page.viewSize.height - page.size.y) / page.drawScale - game().campaignScrollOffset;
		tap(position.x * layoutToScreen(), y * layoutToScreen());
	}

	/** A level may first offer a mission of its own: it is declined. */
	public void declineAdHocMission() {
		if (game().currentState.subState == Enums.GameSubState.gssAdHocMission) {
			tapControl(Enums.ControlName.cnAdHocMissionReject);
		}
	}

	/** The first campaign level, through the campaign map and the first pack's page. */
	public void enterFirstCampaignLevel() {
		tapControl(Enums.ControlName.cnMainMenuPlayCampaign);
		tapChamber(game().gameData.campaignMenuPages.get(0), 1);
		tapChamber(game().gameData.campaignMenuPages.get(1), 0);
		declineAdHocMission();
		// Only the part before the space is compared, because the level state after it can vary.
		assertEquals(Enums.GameMainState.gsInGame + "/" + Enums.GameSubState.gssNone, state().split(" ")[0]);
	}

	/** Taps the middle of a control, as a person would. */
	public void tapControl(Enums.ControlName name) {
		Control control = game().controls.get(name.value);
		FloatPoint p = control.drawPosition(new FloatPoint());
		tap(p.x * layoutToScreen(), p.y * layoutToScreen());
	}

	/** The main state, sub state and, in a level, the level's state. */
	public String state() {
		Game g = game();
		// Game.game() is null until the app has made it.
		if (g == null) return "starting";
		String s = g.currentState.mainState + "/" + g.currentState.subState;
		if (g.currentState.mainState == Enums.GameMainState.gsInGame && g.levelInst != null) {
			s += " " + g.levelInst.levelState();
		}
		return s;
	}

	/** The profile's gold less what missions paid: the daily missions are random, and play may complete one. */
	public static int goldBesidesMissions(Profile profile) {
		// x is the amount per source; for example, 1200 held with 200 from missions gives 1000.
		return profile.currentGoldAmount() - profile.goldEarnedBySource[Enums.CurrencySource.csMission.value].x;
	}

	/** The profile's keys less what missions paid. */
	public static int keysBesidesMissions(Profile profile) {
		return profile.currentKeyCount() - profile.keysEarnedBySource[Enums.CurrencySource.csMission.value].x;
	}

	/**
	 * Marks the random missions done without paying them, for a test that counts gold or keys
	 * exactly: they hold their slots, so the main menu gives no new ones that day.
	 */
	public void missionsDoneUnpaid() {
		onGLThread(new Runnable() {
			public void run() {
				for (Mission m : game().profile.missionManager.missionsActive) {
					// With their objectives met, the missions keep their slots and no new ones are
					// given.
					m.objectiveAmountDone = m.objectiveAmount;
				}
			}
		});
	}

	/** Where the level's ball meets the paddle (its centre), and the paddle arc's radius there. */
	private static final float PADDLE_BALL_Y = 1450.0f;
	private static final float PADDLE_ARC_RADIUS = 292.0f;

	/**
	 * One frame of play: a waiting ball is released; while the ball comes down, the paddle is
	 * dragged to where it will land, off its middle by as much as sends it on to a brick left.
	 */
	public void steerPaddle(LevelInst level) {
		if (level.levelState() != Enums.LevelState.lsInProgress || level.balls().count() == 0) {
			frames(1);
			return;
		}
		Ball ball = level.balls().get(0);
		if (ball.stickedObject == level.paddle) {
			tap(540.0f * layoutToScreen(), 1000.0f * layoutToScreen());
			return;
		}
		FloatPoint from = ball.position(new FloatPoint());
		frames(1);
		FloatPoint to = ball.position(new FloatPoint());
		float vx = to.x - from.x, vy = to.y - from.y;
		// Steers only while the ball moves down (y growing) between y 1000 and 60 above the paddle
		// line; otherwise it waits for the next call.
		if (vy <= 0.0f || to.y < 1000.0f || to.y > PADDLE_BALL_Y - 60.0f) {
			return;
		}
		// Where it lands, off the side walls
		float x = to.x + vx * (PADDLE_BALL_Y - to.y) / vy;
		while (x < 0.0f || x > 1080.0f) {
			x = (x < 0.0f ? -x : 2160.0f - x);
		}
		FloatPoint target = null;
		// Aims at the first reactive breakable brick in list order; with none left, nothing is
		// steered.
		for (GameObject object : level.gameObjects) {
			if (object instanceof BreakableBrick && object.isReactive()) {
				target = ((BreakableBrick) object).position(new FloatPoint());
				break;
			}
		}
		if (target == null) {
			return;
		}
		// The arc's normal halfway between the way in and the way out
		float out = (float) Math.atan2(target.x - x, PADDLE_BALL_Y - target.y);
		float in = (float) Math.atan2(-vx, vy);
		// Moving the paddle centre by R·sin of the bisecting angle puts the arc's normal under the
		// ball at that angle.
		float paddleX = x - PADDLE_ARC_RADIUS * (float) Math.sin((out + in) * 0.5f);
		float dx = paddleX - level.paddle.position(new FloatPoint()).x;
		float s = layoutToScreen();
		// The drag covers dx, the distance the paddle must move; it starts from a fixed point.
		drag(540.0f * s, 1700.0f * s, (540.0f + dx) * s, 1700.0f * s, 2);
	}
}
