/*
 * Passes fixture-destruction notices to the LevelInst it was built with, through
 * destroyingBodyFixture. The joint variant does nothing.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.physics.box2d.DestructionListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;

public class LevelInstDestructionListener implements DestructionListener {
    public LevelInst levelInst;

    public LevelInstDestructionListener(LevelInst _levelInst) {
        super();
        levelInst = _levelInst;
    }

    /**
     * Joint removal needs no handling here.
     */
    void SayGoodbye(Joint joint) {
    }

    /**
     * Forwards the fixture so the level can react before its body goes away.
     */
    void SayGoodbye(Fixture fixture) {
        levelInst.destroyingBodyFixture(fixture);
    }
}
