/*
 * Object that takes Damage (with entity and sender) and can react to a collision from a colliding
 * object with its Box2D contact.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.physics.box2d.Contact;

public interface DamagableObject extends GameObject
{
    public boolean applyDamage(Damage dmg, Object entity, Object sender);

    public boolean collision(CollidingObject obj, Contact contact);
}
