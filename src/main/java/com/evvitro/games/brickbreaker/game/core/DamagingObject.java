/*
 * Contract for objects that deal damage: they handle hits on damagable objects, walls and brick
 * links, each with a Box2D world manifold. They also supply the damage type, source and chain
 * index used to build a Damage.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;

public interface DamagingObject extends CollidingObject
{
    public int applyDamagableCollision(DamagableObject dObject, WorldManifold manifold);

    public void applyWallCollision(Body body, WorldManifold manifold);

    public void applyBrickLinkCollision(BrickLink link, WorldManifold manifold);

    public Enums.DamageType damageType();

    public Enums.DamageSource damageSource();

    public int damageChainIndex();
}
