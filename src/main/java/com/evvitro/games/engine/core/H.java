/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package com.evvitro.games.engine.core;

public class H {
}
