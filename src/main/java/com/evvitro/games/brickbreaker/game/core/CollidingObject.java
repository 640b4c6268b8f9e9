/*
 * Something that can collide with a damagable object; the Box2D contact is passed along with it,
 * and the result is reported as a boolean.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.physics.box2d.Contact;

public interface CollidingObject extends GameObject
{
    public boolean collision(DamagableObject obj, Contact contact);
}
