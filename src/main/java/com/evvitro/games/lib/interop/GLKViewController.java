package com.evvitro.games.lib.interop;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Base of a GLKit-style view controller. It owns a GLKView sized to the display in pixels
 * (contentScaleFactor 1, the unit UITouch locations use). Each frame, __update sets
 * timeSinceLastUpdate and calls update(dt), and __draw calls glkView(view, view.bounds);
 * subclasses override those two and the touch methods (the view's touches end up here).
 */
public class GLKViewController {
	public Context context;
	public GLKView view;
	/**
	 * GLKit's default is 30; a value of zero or below means unpaced (see
	 * STApplicationRenderer.setTargetFPS).
	 */
	public float preferredFramesPerSecond = 30.0f;
	/**
	 * Seconds since the previous update.
	 */
	public float timeSinceLastUpdate;

	public GLKViewController(Context context) {
		this.context = context;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		view = new GLKView();
		// Sized once here, from the display metrics at construction time.
		view.initWithFrame(new CGRect(0, 0, metrics.widthPixels, metrics.heightPixels));
		view.context = context;
		// Must be set before any touch arrives, as GLKView passes every touch phase to
		// viewController.
		view.viewController = this;
	}

	/**
	 * One frame's update: records dt as timeSinceLastUpdate, then calls update(dt).
	 */
	public void __update(float dt) {
		// Set before update, so update and anything it calls read the same dt.
		timeSinceLastUpdate = dt;
		update(dt);
	}

	/**
	 * One frame's drawing: glkView(view, view.bounds).
	 */
	public void __draw() {
		// view.bounds is read each frame, so a change of bounds shows on the next draw.
		glkView(view, view.bounds);
	}

	public void update(float dt) {
	}

	public void glkView(GLKView view, CGRect rect) {
	}

	public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
	}

	public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
	}

	public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
	}

	public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
	}
}
