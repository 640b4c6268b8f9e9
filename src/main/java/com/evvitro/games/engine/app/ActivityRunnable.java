/*
 * Abstract Runnable that carries an STMainActivity reference for subclasses to use in run.
 */
package com.evvitro.games.engine.app;

public abstract class ActivityRunnable implements Runnable {

    public STMainActivity activity;

    public abstract void run();
}
