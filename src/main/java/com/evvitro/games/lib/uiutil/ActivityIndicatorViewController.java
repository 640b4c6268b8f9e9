/*
 * Holds an activity indicator, the parent view controller it belongs to and the alpha for its
 * background. initWithParentViewController stores the parent and sets the alpha to 0.65, and
 * showWithBackgroundAlpha replaces the alpha before calling show.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.lib.interop.UIActivityIndicatorView;
import com.evvitro.games.lib.interop.UIViewController;

public class ActivityIndicatorViewController extends UIViewController
{
    public UIViewController parentViewController;
    public float backgroundAlpha;
    public UIActivityIndicatorView activityIndicatorView;
    
    public ActivityIndicatorViewController initWithParentViewController(UIViewController parentViewController)
    {
        this.parentViewController = parentViewController;
        backgroundAlpha = 0.65f;
        return this;
    }
    
    public void show()
    {
    }
    
    public void showWithBackgroundAlpha(float backgroundAlpha)
    {
        this.backgroundAlpha = backgroundAlpha;
        show();
    }
    
    public void hide()
    {
    }

    public void loadView()
    {
    }


}
