package com.evvitro.games.lib.interop;

/**
 * A view that shows part of a larger content: dragging one touch moves the content offset, which
 * is the origin of the bounds.
 */
public class UIScrollView extends UIView {
    public CGSize contentSize = new CGSize();
    public CGPoint contentOffset = new CGPoint();
    public UIEdgeInsets contentInset = new UIEdgeInsets(0, 0, 0, 0);
    public UIEdgeInsets responseInsets;

    private UITouch dragTouch;
    private final CGPoint dragLocation = new CGPoint();

    /**
     * Stores the offset (the point is copied) and moves the bounds with it; true when it changed.
     */
    public boolean setContentOffset(CGPoint contentOffset) {
        boolean changed = contentOffset.x != this.contentOffset.x || contentOffset.y != this.contentOffset.y;
        this.contentOffset.set(contentOffset);
        bounds.origin.set(contentOffset);
        return changed;
    }

    /**
     * No animation is run; the offset is set at once.
     */
    public void setContentOffset(CGPoint contentOffset, boolean animated) {
        setContentOffset(contentOffset);
    }

    public UIEdgeInsets adjustedContentInset() {
        return contentInset;
    }

    @Override
    public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
        if (dragTouch != null) return;
        for (UITouch touch : touches) {
            dragTouch = touch;
            touch.locationInView(dragLocation, null);
            break;
        }
    }

    /**
     * The content follows the dragging touch.
     */
    @Override
    public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
        if (dragTouch == null || !touches.contains(dragTouch)) return;
        CGPoint location = dragTouch.locationInView(new CGPoint(), null);
        setContentOffset(new CGPoint(contentOffset.x - (location.x - dragLocation.x), contentOffset.y - (location.y - dragLocation.y)));
        dragLocation.set(location);
    }

    @Override
    public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
        if (touches.contains(dragTouch)) dragTouch = null;
    }

    @Override
    public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
        if (touches.contains(dragTouch)) dragTouch = null;
    }
}
