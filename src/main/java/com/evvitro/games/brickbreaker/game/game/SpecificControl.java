/*
 * Pairs a control name with an index: set copies another instance's fields into this one, and cpy
 * copies this instance into the given object.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.Enums;

public class SpecificControl {
    public Enums.ControlName name;
    public int index;

    public SpecificControl() {
        this.name = Enums.ControlName.getItem(0);
    }

    public SpecificControl(Enums.ControlName cName, int cIndex) {
        this.name = Enums.ControlName.getItem(0);
        this.name = cName;
        this.index = cIndex;
    }

    /**
     * Writes this object's name and index into the argument and returns the argument; this object
     * itself is not changed.
     */
    public SpecificControl cpy(SpecificControl copySource) {
        return copySource.set(this);
    }

    public SpecificControl set(SpecificControl copyTarget) {
        this.name = copyTarget.name;
        this.index = copyTarget.index;
        return this;
    }
}
