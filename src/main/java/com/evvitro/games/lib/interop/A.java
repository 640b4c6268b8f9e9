package com.evvitro.games.lib.interop;

/**
 * C/Objective-C truth-value conversions.
 */
public class A {
	/**
	 * true gives 1, false gives 0.
	 */
	public static int BtoI(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * A string counts as true when it is set and not empty.
	 */
	public static boolean StoB(String value) {
		// null and empty both give false; any other text, even "0", gives true.
		return value != null && value.length() != 0;
	}
}
