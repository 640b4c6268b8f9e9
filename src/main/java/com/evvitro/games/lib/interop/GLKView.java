package com.evvitro.games.lib.interop;

import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GL view of a GLKViewController. STApplicationSurface hands it the touches on the GL thread;
 * as in UIKit, its gesture recognizers see them first, then its controller (the next responder).
 * A recognizer only gets the touches that began while it was added.
 */
public class GLKView extends UIView {
	/**
	 * The controller that owns this view; set by GLKViewController.
	 */
	public GLKViewController viewController;

	/**
	 * Each added recognizer, in the order added, with the touches it is tracking.
	 */
	private final LinkedHashMap<UIGestureRecognizer, NSSet<UITouch>> gestureRecognizers = new LinkedHashMap<UIGestureRecognizer, NSSet<UITouch>>();

	/**
	 * Replaces any touches already tracked for this recognizer, so touches already down are never
	 * sent to it.
	 */
	public void addGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		gestureRecognizer.view = this;
		gestureRecognizers.put(gestureRecognizer, new NSSet<UITouch>());
	}

	public void removeGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		// Touches it was tracking are dropped with it; it gets no ended or cancelled for them.
		gestureRecognizers.remove(gestureRecognizer);
		gestureRecognizer.view = null;
	}

	public void _touchesBegan(NSSet<UITouch> touches, UIEvent event) {
		// Recognizers get the touches first, in the order added. The controller always gets every
		// touch afterwards, even ones a recognizer handled.
		for (Map.Entry<UIGestureRecognizer, NSSet<UITouch>> entry : gestureRecognizers.entrySet()) {
			// Every recognizer starts tracking every new touch.
			entry.getValue().addAll(touches);
			entry.getKey().touchesBegan(touches, event);
		}
		viewController.touchesBegan(touches, event);
	}

	public void _touchesMoved(NSSet<UITouch> touches, UIEvent event) {
		for (Map.Entry<UIGestureRecognizer, NSSet<UITouch>> entry : gestureRecognizers.entrySet()) {
			// Only touches that began after the recognizer was added reach it; a recognizer with
			// none of them gets no call.
			NSSet<UITouch> tracked = trackedTouches(entry.getValue(), touches);
			if (tracked.count() > 0) {
				entry.getKey().touchesMoved(tracked, event);
			}
		}
		viewController.touchesMoved(touches, event);
	}

	public void _touchesEnded(NSSet<UITouch> touches, UIEvent event) {
		for (Map.Entry<UIGestureRecognizer, NSSet<UITouch>> entry : gestureRecognizers.entrySet()) {
			NSSet<UITouch> tracked = trackedTouches(entry.getValue(), touches);
			if (tracked.count() > 0) {
				entry.getKey().touchesEnded(tracked, event);
				// Runs after touchesEnded, so a recognizer that finished its gesture in that call
				// is reset once its last touch lifts.
				lift(entry.getKey(), entry.getValue(), tracked);
			}
		}
		viewController.touchesEnded(touches, event);
	}

	public void _touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
		for (Map.Entry<UIGestureRecognizer, NSSet<UITouch>> entry : gestureRecognizers.entrySet()) {
			NSSet<UITouch> tracked = trackedTouches(entry.getValue(), touches);
			if (tracked.count() > 0) {
				entry.getKey().touchesCancelled(tracked, event);
				lift(entry.getKey(), entry.getValue(), tracked);
			}
		}
		viewController.touchesCancelled(touches, event);
	}

	/**
	 * Taps reach the game as touches began/ended; no recognizer here handles taps.
	 */
	public void onSingleTapUp(MotionEvent e) {
	}

	/**
	 * Flings reach the game as touches moved; swipes are recognized from those touches
	 * (UIContinuousSwipeGestureRecognizer).
	 */
	public void onSingleSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	}

	/**
	 * The touches of the set that the recognizer is tracking.
	 */
	private static NSSet<UITouch> trackedTouches(NSSet<UITouch> recognizerTouches, NSSet<UITouch> touches) {
		NSSet<UITouch> result = new NSSet<UITouch>();
		for (UITouch touch : touches) {
			if (recognizerTouches.contains(touch)) {
				result.add(touch);
			}
		}
		return result;
	}

	/**
	 * Stops tracking the lifted touches; once none is left, a finished gesture is reset to
	 * Possible.
	 */
	private static void lift(UIGestureRecognizer recognizer, NSSet<UITouch> recognizerTouches, NSSet<UITouch> lifted) {
		recognizerTouches.removeAll(lifted);
		// While other tracked touches are still down, even a finished recognizer is not reset.
		if (recognizerTouches.isEmpty()) {
			switch (recognizer.state) {
				case UIGestureRecognizerStateEnded:
				case UIGestureRecognizerStateCancelled:
				case UIGestureRecognizerStateFailed:
					// Possible, Began and Changed are left as they are, so a gesture still running
					// is not cut off.
					recognizer.reset();
					break;
				default:
					break;
			}
		}
	}
}
