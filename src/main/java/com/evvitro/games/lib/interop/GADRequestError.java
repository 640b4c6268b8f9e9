/*
 * Declares an empty type with no fields or methods.
 */
package com.evvitro.games.lib.interop;

public class GADRequestError {
}
