/*
 * Builds the tombs menu scenes for the scene loader: each scene index becomes a TombsMenuPage
 * whose pack index is that same number, sized with the stored view controller, view size and
 * padding. Objects whose template is named "Tombs-Level" become chambers, and every other object
 * becomes a plain menu element. The factory lists no frame groups, emitters or fonts of its own
 * and builds no link objects. initWithViewController must run before any scene is built, since
 * sceneWithIndex reads its fields.
 */
package com.evvitro.games.brickbreaker.game.core;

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

public class TombsMenuPageFactory implements SceneFactory {
    public GLKViewController viewController;
    public CGSize viewSize = new CGSize();
    public CGSize viewPadding = new CGSize();

    public TombsMenuPageFactory initWithViewController(GLKViewController aViewController, CGSize aViewSize, CGSize aViewPadding) {
        viewController = aViewController;
        viewSize = aViewSize.copy();
        viewPadding = aViewPadding;
        return this;
    }

    public NSArray<String> getFrameGroupNames() {
        return new NSArray<>();
    }

    public NSArray<String> getFrameGroupBundleNames() {
        return new NSArray<>();
    }

    public NSArray<String> getEmitterNames() {
        return new NSArray<>();
    }

    public NSArray<String> getEmitterBundleNames() {
        return new NSArray<>();
    }

    public NSArray<TextureFontParameters> getFontParameters() {
        return new NSArray<>();
    }

    public SceneObject sceneObjectWithTemplate(SceneObjectTemplate objectTemplate, Scene scene) {
        // An exact, case-sensitive match via String.equals.
        if (objectTemplate.name.equals("Tombs-Level")) {
            return new TombsMenuChamber().initWithTemplate(objectTemplate, scene);
        } else {
            return new TombsMenuElement().initWithTemplate(objectTemplate, scene);
        }
    }

    public SceneObjectLink sceneObjectLinkWithTemplate(SceneObjectLinkTemplate objectLinkTemplate, Scene scene) {
        // Returns null for every link template.
        return null;
    }

    public Scene sceneWithIndex(int sceneIndex, SceneList sceneList) {
        // Scene 0 becomes the main page; scene n becomes pack page n.
        int packIndex = sceneIndex;
        return new TombsMenuPage().initWithViewController(viewController, viewSize, viewPadding, packIndex, sceneList);
    }
}
