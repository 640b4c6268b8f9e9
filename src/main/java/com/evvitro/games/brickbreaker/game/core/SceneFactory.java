/*
 * Turns names into scene content for the brick game. Object and link templates are mapped to
 * concrete brick, collectable, track and switch classes by name prefix, and sceneWithIndex builds
 * the level class chosen by the current game mode. initWithViewController sets the view and mode.
 * The ball, difficulty, special and action-bar fields are only read when a level is created, so
 * they must be set before sceneWithIndex. The frame group and emitter bundle lists both hold only
 * "Effects".
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.brick.BallContainerBrick;
import com.evvitro.games.brickbreaker.game.core.brick.BombBrick;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableGrinderBrick;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableSwitchBrick;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.brick.BrickStrut;
import com.evvitro.games.brickbreaker.game.core.brick.CannonBrick;
import com.evvitro.games.brickbreaker.game.core.brick.ChainBrick;
import com.evvitro.games.brickbreaker.game.core.brick.CollectableMagnet;
import com.evvitro.games.brickbreaker.game.core.brick.CrateBrick;
import com.evvitro.games.brickbreaker.game.core.brick.CrystalBrick;
import com.evvitro.games.brickbreaker.game.core.brick.GlassBrick;
import com.evvitro.games.brickbreaker.game.core.brick.GoldBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Hole;
import com.evvitro.games.brickbreaker.game.core.brick.HoleLink;
import com.evvitro.games.brickbreaker.game.core.brick.LavaBrick;
import com.evvitro.games.brickbreaker.game.core.brick.MagnetBrick;
import com.evvitro.games.brickbreaker.game.core.brick.RampBrick;
import com.evvitro.games.brickbreaker.game.core.brick.RelicBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Simple1HPBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Simple2HPBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Simple3HPBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Simple4HPBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Switch;
import com.evvitro.games.brickbreaker.game.core.brick.TeslaCoilBrick;
import com.evvitro.games.brickbreaker.game.core.brick.UnbreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.VeinBrick;
import com.evvitro.games.brickbreaker.game.core.collectable.CrystalCollectable;
import com.evvitro.games.brickbreaker.game.core.collectable.GoldCollectable;
import com.evvitro.games.brickbreaker.game.core.collectable.RelicCollectable;
import com.evvitro.games.brickbreaker.game.core.level.TombsLevelInst;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.finaltexture.TextureFontParameters;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.scene.SceneObjectLinkTemplate;
import com.evvitro.games.lib.scene.SceneObjectTemplate;

public class SceneFactory implements com.evvitro.games.lib.scene.SceneFactory {

    public GLKViewController viewController;
    public CGSize viewSize = new CGSize();
    public double viewHeightPadding;
    /**
     * Passed to each level created by sceneWithIndex, as are difficulty, isSpecial and the two
     * action-bar fields; initWithViewController sets none of them.
     */
    public int ballCount;
    public int difficulty;
    public boolean isSpecial;
    /**
     * Starts as item 0 of the enum until initWithViewController replaces it; its value indexes the
     * level class table in sceneWithIndex.
     */
    public Enums.GameMode gameMode = Enums.GameMode.getItem(0);
    public boolean actionBarIsEnabled;
    public int actionBarUseCount;

    /**
     * Stores the view controller, the result of copy() on the size, the padding and the mode, and
     * returns this so the call can be chained.
     */
    public com.evvitro.games.brickbreaker.game.core.SceneFactory initWithViewController(GLKViewController viewControllerv, CGSize viewSizeV, double viewHeightPaddingV, Enums.GameMode gameModeV) {
        viewController = viewControllerv;
        viewSize = viewSizeV.copy();
        viewHeightPadding = viewHeightPaddingV;
        gameMode = gameModeV;
        return this;
    }
    /**
     * Shared fixed list handed out by every getFrameGroupNames call.
     */
    static final NSArray<String> fgNames = new NSArray<String>(new String[]{
            "Effects"
    });

    @Override
    public NSArray<String> getFrameGroupNames() {
        return fgNames;
    }

    /**
     * A fresh empty list on each call, both here and in getEmitterNames.
     */
    @Override
    public NSArray<String> getFrameGroupBundleNames() {
        return new NSArray<String>();
    }

    @Override
    public NSArray<String> getEmitterNames() {
        return new NSArray<String>();
    }

    @Override
    public NSArray<String> getEmitterBundleNames() {
        return ebNames;
    }
    /**
     * Declared after its use in getEmitterBundleNames; static fields are set when the class
     * initialises, before any instance method can run.
     */
    static final NSArray<String> ebNames = new NSArray<String>(new String[]{
            "Effects"
    });

    /**
     * Dispatches on the template name prefix in a first-match chain, so "Brick-Simple2HP-03"
     * builds a Simple2HPBrick. No prefix here is the start of another, but a new prefix that
     * begins an existing one must go after the longer one. The collectable prefixes have no
     * trailing dash, so "Collectable-Gold" also matches a name like "Collectable-GoldBig".
     */
    public SceneObject sceneObjectWithTemplate(SceneObjectTemplate objectTemplate, Scene scene) {
        if (objectTemplate.name.startsWith("Brick-Unbreakable-")) {
            return new UnbreakableBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Glass-")) {
            return new GlassBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Simple1HP-")) {
            return new Simple1HPBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Simple2HP-")) {
            return new Simple2HPBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Simple3HP-")) {
            return new Simple3HPBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Simple4HP-")) {
            return new Simple4HPBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Magnet-")) {
            return new MagnetBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-TeslaCoil-")) {
            return new TeslaCoilBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Cannon-")) {
            return new CannonBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Crystal-")) {
            return new CrystalBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Bomb-")) {
            return new BombBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-Lava-")) {
            return new LavaBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Brick-BallContainer-")) {
            return new BallContainerBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Strut-"))) {
            return new BrickStrut().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Ramp-"))) {
            return new RampBrick().initWithTemplate(objectTemplate, scene);
        }
        else if (objectTemplate.name.startsWith("Hole-")) {
            return new Hole().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Magnet-Collectable-"))) {
            return new CollectableMagnet().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Grinder-Unbreakable-"))) {
            // UnbreakableGrinderBrick, like InventoryBrick, OverlayImage, Track, Connector and
            // UnbreakableSwitchBrick, resolves from this package because it is not imported.
            return new UnbreakableGrinderBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Grinder-Breakable-"))) {
            return new BreakableGrinderBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Crate-"))) {
            return new CrateBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Gold-"))) {
            return new GoldBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Vein-"))) {
            return new VeinBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Relic-"))) {
            return new RelicBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Inventory-"))) {
            return new InventoryBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Chain-"))) {
            return new ChainBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Overlay-"))) {
            return new OverlayImage().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Collectable-Gold"))) {
            return new GoldCollectable().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Collectable-Crystal"))) {
            return new CrystalCollectable().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Collectable-Relic"))) {
            return new RelicCollectable().initWithTemplate(objectTemplate, scene);
        }

        else if ((objectTemplate.name.startsWith("Track-"))) {
            return new Track().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Connector-"))) {
            return new Connector().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Switch-Unbreakable-"))) {
            return new UnbreakableSwitchBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Brick-Switch-Breakable-"))) {
            return new BreakableSwitchBrick().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Switch-"))) {
            return new Switch().initWithTemplate(objectTemplate, scene);
        }

        // Reached only when no prefix matches. The name is passed to D.e and null is returned, so
        // callers must handle a missing object.
        D.e("Class not found for %s", new Object[]{objectTemplate.name});

        return null;
    }

    /**
     * Same prefix dispatch for links: "Link-Chain-" gives a BrickLink and "Link-Hole-" a HoleLink.
     * Any other name is passed to D.e and yields null.
     */
    public SceneObjectLink sceneObjectLinkWithTemplate(SceneObjectLinkTemplate objectTemplate, Scene scene) {
        if (objectTemplate.name.startsWith("Link-Chain-")) {
            return new BrickLink().initWithTemplate(objectTemplate, scene);
        }
        else if ((objectTemplate.name.startsWith("Link-Hole-"))) {
            return new HoleLink().initWithTemplate(objectTemplate, scene);
        }

        D.e("Class not found for %s", new Object[]{objectTemplate.name});

        return null;
    }

    public Scene sceneWithIndex(int index, SceneList parent) {
        // Indexed by gameMode.value: 0 is campaign, 1 is mine and 3 is tombs. Slot 2 is null, so
        // that mode, or any value outside 0 to 3, throws inside the try.
        Class[] levelClasses = { CampaignLevelInst.class, MineLevelInst.class, null, TombsLevelInst.class };
        Scene instance = null;
        try {
            // Class.newInstance needs a public no-argument constructor. The new level is then set
            // up with this factory's view settings, mode, difficulty, the requested index, the
            // ball and action-bar values, and the parent list.
            instance = ((LevelInst) levelClasses[gameMode.value].newInstance()).initWithViewController(this.viewController, this.viewSize, this.viewHeightPadding, this.gameMode, this.difficulty, index, this.isSpecial, this.ballCount, this.actionBarIsEnabled, this.actionBarUseCount, parent);
        } catch (Exception e) {
            // Any failure, including the null slot or an exception from the level's init, is
            // passed to D.fatal, and instance stays null for the return.
            D.fatal(e);
        }
        return instance;
    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    public NSArray<TextureFontParameters> getFontParameters() {
        return null;
    }
}
