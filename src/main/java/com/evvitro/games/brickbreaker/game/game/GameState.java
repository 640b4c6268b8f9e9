/*
 * Holds a pair of main and sub game states, defaulting to each enum's item 0. set copies the
 * values into this instance, while cpy returns a separate instance.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.Enums;

public class GameState {
    public Enums.GameMainState mainState;
    public Enums.GameSubState subState;

    public GameState() {
        mainState = Enums.GameMainState.getItem(0);
        subState = Enums.GameSubState.getItem(0);
    }

    public GameState(Enums.GameMainState _mainState, Enums.GameSubState _subState) {
        super();

        mainState = Enums.GameMainState.getItem(0);
        subState = Enums.GameSubState.getItem(0);

        mainState = _mainState;
        subState = _subState;
    }

    public GameState cpy() {
        return new GameState(mainState, subState);
    }

    public GameState set(Enums.GameMainState _mainState, Enums.GameSubState _subState) {
        mainState = _mainState;
        subState = _subState;

        return this;
    }

    /**
     * Copies the other state's two fields; the two objects stay separate afterwards.
     */
    public GameState set(GameState item) {
        return set(item.mainState, item.subState);
    }
}
