/*
 * Builds one shared static list of three name/value pairs, filled in a fixed order when the class
 * loads.
 */
package com.evvitro.games.test;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TestData {
    public static final List<Pair<String, Object>> testProfiles =
            new ArrayList<Pair<String, Object>>();
    
    static {
        testProfiles.add(new Pair("Continue", null));
        testProfiles.add(new Pair("Original", null));
        // Only this entry has a non-null value, an empty string; the two before it hold null.
        testProfiles.add(new Pair("New", ""));
    }
}
