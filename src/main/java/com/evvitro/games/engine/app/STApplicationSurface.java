/*
 * Hosts the engine's GL view: the constructor picks an OpenGL ES 2.0 RGBA8888 config with a 16-bit
 * depth buffer, creates the renderer through the subclass and renders continuously. Touch input
 * arrives on the UI thread, becomes UITouch objects tracked by pointer id, and is grouped into
 * began, moved, ended or cancelled sets. Each set, along with taps and flings from the gesture
 * detector, reaches the game view controller through queueEvent, so the game only handles input on
 * the render thread.
 */
package com.evvitro.games.engine.app;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.evvitro.games.brickbreaker.interop.GameViewController;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.ui.STRunnable;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.UITouch;

public abstract class STApplicationSurface extends GLSurfaceView {
    public final STApplicationRenderer renderer;
    public GestureDetectorCompat mDetector;
    MultisampleConfigChooser mConfigChooser = null;
    /**
     * Touches currently down, keyed by pointer id; entries are added on down and removed on up,
     * cancel or a single tap.
     */
    public SparseArray<UITouch> uiTouches = new SparseArray<>();

    /**
     * When true, a new touch is ignored while any other is tracked, so the game sees one finger at
     * a time.
     */
    static boolean forceSingleTouch = true;

    public STApplicationSurface(Context context) {
        super(context);
        // 2 - OpenGL ES 2.0
        setEGLContextClientVersion(2);
        // The second chooser call below replaces this one; both precede setRenderer as
        // GLSurfaceView requires, and the renderer's surface link is set before it starts.
        setEGLConfigChooser(true);
        renderer = createRenderer();
        renderer.surface = this;
        setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mDetector = new GestureDetectorCompat(getContext(), new SimpleGestureListener());
    }

    NSSet<UITouch> touchesBegun;
    NSSet<UITouch> touchesMoved;
    NSSet<UITouch> touchesEnded;
    NSSet<UITouch> touchesCanceled;
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Fresh sets each event, so a payload queued from an earlier event is never changed by
        // later input.
        touchesBegun = new NSSet< UITouch >();
        touchesMoved = new NSSet< UITouch >();
        touchesEnded = new NSSet< UITouch >();
        touchesCanceled = new NSSet< UITouch >();

        // The detector runs first. On a tap's up event, onSingleTapUp moves the touch into the
        // touchesEnded set just made and drops it from uiTouches, so the ACTION_UP case below
        // finds nothing and the end is still queued once.
        mDetector.onTouchEvent(e);
        int pointerCount = e.getPointerCount();
        int maskedAction = e.getActionMasked();
        int index = e.getActionIndex();
        int id;
        UITouch uiTouch = null;
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                for (int i = 0; i < pointerCount; i++) {
                    // Only the pointer that caused the action is handled; for ACTION_MOVE Android
                    // reports index 0, so only the first pointer's movement is tracked.
                    if (i != index) continue;
                    id = e.getPointerId(i);
                    uiTouch = new UITouch(id, e.getX(), e.getY());
                    if (forceSingleTouch && uiTouches.size() != 0) continue;
                    uiTouches.put(uiTouch.id, uiTouch);
                    touchesBegun.add(uiTouch);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < pointerCount; i++) {
                    if (i != index) continue;
                    id = e.getPointerId(i);
                    uiTouch = uiTouches.get(id);
                    if (uiTouch == null) continue;
                    float dist = uiTouch._currentScreenCoord.dst(e.getX(), e.getY());
                    // A touch counts as moving once it strays more than 25*dwr after 100 ms, or
                    // more than 50*dwr at any time, and it stays moving after that. With dwr 2
                    // that means 50 or 100 pixels, so small jitter is not sent.
                    if (
                            (e.getEventTime() - e.getDownTime() > 100 && dist > 25.0f*G.dwr) ||
                                    (dist > 50.0f*G.dwr) ||
                                    uiTouch.move) {
                        uiTouch.Update(e.getX(), e.getY());
                        uiTouch.move = true;
                        touchesMoved.add(uiTouch);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < pointerCount; i++) {
                    if (i != index) continue;
                    id = e.getPointerId(i);
                    uiTouch = uiTouches.get(id);
                    if (uiTouch == null) continue;
                    touchesEnded.add(uiTouch);
                    uiTouches.remove(id);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < pointerCount; i++) {
                    if (i != index) continue;
                    id = e.getPointerId(i);
                    uiTouch = uiTouches.get(id);
                    if (uiTouch == null) continue;
                    touchesCanceled.add(uiTouch);
                    uiTouches.remove(id);
                }
        }
        // At most one set is sent per event, checked in the order began, moved, ended, cancelled.
        // The handler runs on the render thread and gets the set plus an event object from
        // P.UIE.next() holding the same touches.
        if (touchesBegun.count() > 0) {
            queueEvent(new STRunnable< NSSet< UITouch > >(touchesBegun) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesBegan(payload, P.UIE.next().setTouches(payload));
                }
            });
            touchesBegun = new NSSet<>();
        } else if (touchesMoved.count() > 0) {
            queueEvent(new STRunnable< NSSet< UITouch > >(touchesMoved) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesMoved(payload, P.UIE.next().setTouches(payload));
                }
            });
            touchesMoved = new NSSet<>();
        } else if (touchesEnded.count() > 0) {
            queueEvent(new STRunnable< NSSet< UITouch > >(touchesEnded) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesEnded(payload, P.UIE.next().setTouches(payload));
                }
            });
            touchesEnded = new NSSet<>();
        } else if (touchesCanceled.count() > 0) {
            queueEvent(new STRunnable< NSSet< UITouch > >(touchesCanceled) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesCancelled(payload, P.UIE.next().setTouches(payload));
                }
            });
            touchesCanceled = new NSSet<>();
        }
        // Returning true keeps the rest of this gesture coming to the view.
        return true;
    }

    public abstract STApplicationRenderer createRenderer();

    /**
     * Its callbacks fire from inside onTouchEvent through mDetector and forward taps and flings to
     * the render thread.
     */
    class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        UITouch touch;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (int i = 0; i < e.getPointerCount(); i++) {
                int id = e.getPointerId(i);
                touch = uiTouches.get(id);
                if (touch == null) continue;
                if (touchesEnded == null) touchesEnded = new NSSet<UITouch>();
                touchesEnded.add(touch);
                uiTouches.remove(id);
            }
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view.onSingleTapUp(e);
                }
            });
            return true;
        }

        /**
         * Passes both motion events and the fling velocities unchanged to onSingleSwipe on the
         * render thread.
         */
        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view.onSingleSwipe(event1, event2, velocityX, velocityY);
                }
            });
            return true;
        }
    }
}
