/*
 * Declares an empty class with no fields or methods.
 */
package com.evvitro.games.lib.gaiextension;

public class GAIDictionaryBuilder {
}
