/*
 * Object driven by a SwitchController, which hands it the controller and reports each state
 * change.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.lib.interop.NSArray;

public interface SwitchableObject {
    NSArray<SwitchableObject> assignSwitchController(SwitchController controller);
    boolean isSwitchable();
    void switchStateDidChange();
}
