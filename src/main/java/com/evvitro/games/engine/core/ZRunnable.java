/*
 * Runnable base carrying an optional param and id. It runs n times through execute, or just once
 * per object through executeOnce, which sets the executed guard before running.
 */
package com.evvitro.games.engine.core;

public abstract class ZRunnable<T> implements Runnable {

	protected boolean executed = false;

	public T param = null;
    public int id = 0;

	public ZRunnable() {
	}

	public ZRunnable(T param) {
		this.param = param;
	}

	public void execute(int n) {
		for(int i=0; i<n;++i) {
			run();
		}
	}

	public void execute() {
		execute(1);
	}

	public void executeOnce(int n) {
		if (!executed) {
			executed = true;
			execute(n);
		}
	}

	public void executeOnce() {
		if (!executed) {
			executed = true;
			execute(1);
		}
	}

	public ZRunnable setParam(T param) {
		this.param = param;
		return this;
	}
}
