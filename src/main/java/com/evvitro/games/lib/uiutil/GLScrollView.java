/*
 * Scroll view for a GL view controller that hit-tests only inside its bounds shrunk by
 * responseInsets, can center content smaller than its bounds, and clamps requested offsets to the
 * scrollable range. It forwards every touch phase to parentViewController after handling that
 * phase itself. initWithFrame sets zero insets, so pointInside has insets to read from the start.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.UIEdgeInsets;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UIScrollView;
import com.evvitro.games.lib.interop.UITouch;
import com.evvitro.games.lib.util.Util;

public class GLScrollView extends UIScrollView
{
	public GLKViewController parentViewController;
    
    public boolean centerOnSmallerContent;
    
    /**
     * Frame inset by responseInsets, recomputed on every setResponseInsets call.
     */
    private CGRect edgeInsetsInsetRect = new CGRect();
    
    public void setResponseInsets(UIEdgeInsets responseInsets)
    {
        this.responseInsets = responseInsets;
        edgeInsetsInsetRect = UIEdgeInsets.UIEdgeInsetsInsetRect(this.frame, responseInsets);
    }
    
    public boolean setContentOffset(CGPoint contentOffset)
    {
        // Copied so that centering never changes the caller's point.
        contentOffset = contentOffset.copy();
        
        if ( centerOnSmallerContent )
        {
            CGSize contentSize = this.contentSize;
            CGSize boundsSize = this.bounds.size;
            
            // A negative offset centers small content: content 200 wide in bounds 300 gives x =
            // (200 - 300) * 0.5 = -50.
            if ( contentSize.width < boundsSize.width )
                contentOffset.x = (contentSize.width - boundsSize.width) *.5f;
            if ( contentSize.height < boundsSize.height )
                contentOffset.y = (contentSize.height - boundsSize.height) * .5f;
        }
        
        return super.setContentOffset(contentOffset);
    }
    
	public void setEnsuredContentOffset(CGPoint contentOffset, boolean autoContinueBounce, boolean animated)
	{
        contentOffset = contentOffset.copy();
        // This rect holds the allowed offset range, not a region: its origin and size are passed
        // to Util.ensureRange as the lower and upper limits, so content 500 wide in a 300 frame
        // gives 0 to 200.
        CGRect frame = P.CGR.next().set(0,0,M.MAX(contentSize.width-this.frame.size.width,0),M.MAX(contentSize.height-this.frame.size.height,0));
        // Widens the range by the adjusted insets, so with a left inset of 20 and a right inset of
        // 10 the range 0 to 200 becomes -20 to 210.
        if ( autoContinueBounce )
        {
            UIEdgeInsets autoInsets = adjustedContentInset();
            frame.origin.x -= autoInsets.left;
            frame.origin.y -= autoInsets.top;
            frame.size.width += autoInsets.right;
            frame.size.height += autoInsets.bottom;
        }
		contentOffset.x = Util.ensureRange(contentOffset.x, frame.origin.x, frame.size.width);
		contentOffset.y = Util.ensureRange(contentOffset.y, frame.origin.y, frame.size.height);

		setContentOffset(contentOffset, animated);
	}
    
    public boolean pointInside(CGPoint point, UIEvent event)
    {
        CGRect boundsInset = UIEdgeInsets.UIEdgeInsetsInsetRect(this.bounds, this.responseInsets);
        return CGRect.CGRectContainsPoint(boundsInset, point);
    }
    
    /**
     * Super runs first, so the scroll view handles each touch before parentViewController sees it;
     * parentViewController must be set before touches arrive.
     */
    public void touchesBegan(NSSet<UITouch> touches, UIEvent event)
    {
        super.touchesBegan(touches, event);
        parentViewController.touchesBegan(touches, event);
    }
    
    public void touchesMoved(NSSet<UITouch> touches, UIEvent event)
    {
        super.touchesMoved(touches, event);
        parentViewController.touchesMoved(touches, event);
    }
    
    public void touchesEnded(NSSet<UITouch> touches, UIEvent event)
    {
        super.touchesEnded(touches, event);
        parentViewController.touchesEnded(touches, event);
    }
    
    public void touchesCancelled(NSSet<UITouch> touches, UIEvent event)
    {
        super.touchesCancelled(touches, event);
        parentViewController.touchesCancelled(touches, event);
    }
    
    public GLScrollView initWithFrame(CGRect frame)
    {
        super.initWithFrame(frame);
        this.setResponseInsets(new UIEdgeInsets(0.0f,0.0f,0.0f,0.0f));
        return this;
    }

}
