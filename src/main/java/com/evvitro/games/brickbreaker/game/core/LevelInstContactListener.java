/*
 * Hands every Box2D contact callback, with its arguments unchanged, to the LevelInst it was built
 * with, so the level code handles beginning, ending, pre-solve and post-solve of contacts. The
 * listener holds no state of its own.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;

public class LevelInstContactListener implements ContactListener {
    LevelInst levelInst;
    
    /**
     * Package-private, so only code in this package can attach a level to a listener.
     */
    LevelInstContactListener(LevelInst _levelInst) {
        levelInst = _levelInst;
    }
    
    @Override
    public void beginContact(Contact contact) {
        levelInst.beginContact(contact);
    }

    @Override
    public void endContact(Contact contact) {
        levelInst.endContact(contact);
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        // Box2D calls this before the solver runs on a touching contact, so changes made to the
        // contact here affect that step.
        levelInst.preSolve(contact, oldManifold);
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
        levelInst.postSolve(contact, impulse);
    }
}
