/*
 * Holds a mutable double so a result can be passed back through an argument. It defaults to 0.
 */
package com.evvitro.games.engine.core;

public class DoubleRef {

    public double value;

    public DoubleRef() {

    }

    public DoubleRef(double v) {
        value = v;
    }
}
