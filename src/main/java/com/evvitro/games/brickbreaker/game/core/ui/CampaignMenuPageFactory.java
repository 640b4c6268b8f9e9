/*
 * Builds the scene pieces for campaign menu pages: each scene index becomes a CampaignMenuPage set
 * up with the view controller, size and padding stored by initWithViewController. Objects whose
 * template is named "Campaign-Level" become chambers and all others become elements, the split
 * CampaignMenuPage.drawWithMatrix relies on. No frame groups or emitters are requested, and fonts
 * and object links come back null.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.lib.finaltexture.TextureFontParameters;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneFactory;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.scene.SceneObjectLinkTemplate;
import com.evvitro.games.lib.scene.SceneObjectTemplate;

public class CampaignMenuPageFactory implements SceneFactory {

    public GLKViewController viewController;
    public CGSize viewSize;
    public double viewHeightPadding;

    public CampaignMenuPageFactory() {
        viewSize = new CGSize();
    }

    /**
     * Must be called before sceneWithIndex. The size is copied into the factory's own CGSize
     * rather than kept by reference.
     */
    public CampaignMenuPageFactory initWithViewController(GLKViewController aViewController, CGSize size, double heightPadding) {
        viewController = aViewController;
        viewSize.set(size);
        viewHeightPadding = heightPadding;
        return this;
    }

    @Override
    public NSArray<String> getFrameGroupNames() {
        NSArray<String> retVal = new NSArray<String>();
        return retVal;
    }

    @Override
    public NSArray<String> getFrameGroupBundleNames() {
        NSArray<String> retVal = new NSArray<String>();
        return retVal;
    }

    @Override
    public NSArray<TextureFontParameters> getFontParameters() {
        NSArray<TextureFontParameters> retVal = null;
        return retVal;
    }

    @Override
    public NSArray<String> getEmitterNames() {
        NSArray<String> retVal = new NSArray<String>();
        return retVal;
    }

    @Override
    public NSArray<String> getEmitterBundleNames() {
        NSArray<String> retVal = new NSArray<String>();
        return retVal;
    }

    @Override
    public SceneObject sceneObjectWithTemplate(SceneObjectTemplate template, Scene scene) {
        // The name must match exactly. Any other template becomes a CampaignMenuElement.
        if (template.name.equals("Campaign-Level")) {
            return new CampaignMenuChamber().initWithTemplate(template, scene);
        } else {
            return new CampaignMenuElement().initWithTemplate(template, scene);
        }
    }

    @Override
    public Scene sceneWithIndex(int index, SceneList sceneList) {
        // The index is passed on as pageIndex, so index 0 produces the overview page.
        return new CampaignMenuPage().initWithViewController(viewController, viewSize, viewHeightPadding, index, sceneList);
    }

    @Override
    public SceneObjectLink sceneObjectLinkWithTemplate(SceneObjectLinkTemplate template, Scene scene) {
        SceneObjectLink retVal = null;
        return retVal;
    }
};
