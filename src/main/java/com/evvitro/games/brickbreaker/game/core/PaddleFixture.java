/*
 * Holds a paddle side value set through a chainable initializer.
 */
package com.evvitro.games.brickbreaker.game.core;

public class PaddleFixture {
    int side;
    public PaddleFixture initWithSide(int side)
    {
        this.side = side;
        return this;
    }
}
