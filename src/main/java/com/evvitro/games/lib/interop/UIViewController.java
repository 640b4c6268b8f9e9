package com.evvitro.games.lib.interop;

/**
 * Base of view controllers; the subclasses bring their own state.
 */
public class UIViewController {
}
