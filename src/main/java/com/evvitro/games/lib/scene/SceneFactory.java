/*
 * Supplies the game-specific parts a SceneList needs: asset name lists used to build its texture
 * when none is given, and constructors for scenes, objects and links made from templates.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.lib.finaltexture.TextureFontParameters;
import com.evvitro.games.lib.interop.NSArray;

public interface SceneFactory {
	NSArray<String> getEmitterNames();
	NSArray<String> getFrameGroupNames();
	NSArray<TextureFontParameters> getFontParameters();
	NSArray<String> getEmitterBundleNames();
	NSArray<String> getFrameGroupBundleNames();
	Scene sceneWithIndex(int sceneIndex, SceneList scenes);
	SceneObject sceneObjectWithTemplate(SceneObjectTemplate objectTemplate, Scene ref);
	SceneObjectLink sceneObjectLinkWithTemplate(SceneObjectLinkTemplate objectLinkTemplate, Scene ref);
}
