/*
 * Sets each of the two linked holes' pair field to the other hole after loading.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.lib.scene.SceneObjectLink;

public class HoleLink extends SceneObjectLink {
    @Override
    public void postLoad() {
        super.postLoad();
        ((Hole) object1).pair = (Hole) object2;
        ((Hole) object2).pair = (Hole) object1;
    }
}
