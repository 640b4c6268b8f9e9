/*
 * Contract for level objects. Besides saving through SavableObject, each reports a save type,
 * activity flags and a ground layer, exposes a physics body and world position, steps by a time
 * delta and draws in three passes.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.evvitro.games.Enums;
import com.evvitro.games.lib.interop.GLKMatrix4;

public interface GameObject extends SavableObject {

    Enums.SaveType saveType();

    boolean isActive();

    boolean isReactive();

    int groundLayer();

    void destroy();

    Body body();

    Vector2 worldPosition(Vector2 aReturnValue);

    boolean iterateByDelta(float aDelta);

    void postIterate();

    void drawWithMatrix(GLKMatrix4 aGlkMatrix4);

    void drawEffectWithMatrix(GLKMatrix4 aGlkMatrix4);

    void drawOverlayWithMatrix(GLKMatrix4 aGlkMatrix4);

}
