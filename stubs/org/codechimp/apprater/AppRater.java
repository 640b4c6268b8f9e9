// Stand-in for org.codechimp.apprater.AppRater (AppRater library, not served here).
package org.codechimp.apprater;

import android.content.Context;

/**
 * The rating prompt's context; the code only hands it one (STApplication), and the stand-in shows
 * no prompt.
 */
public class AppRater {
    public static Context context;
}
