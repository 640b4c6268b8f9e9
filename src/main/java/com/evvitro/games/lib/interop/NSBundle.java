package com.evvitro.games.lib.interop;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evvitro.games.engine.app.STApplication;

/**
 * The application bundle: resources are assets (paths relative to the assets root, e.g.
 * "GameResources/Menu-Tombs.sc"), and infoDictionary holds the package's version.
 */
public class NSBundle {
    /**
     * Built on the first call to mainBundle() and reused afterwards.
     */
    private static NSBundle mainBundle;

    /**
     * "CFBundleShortVersionString" is the versionName, "CFBundleVersion" the versionCode as text.
     */
    public NSDictionary<String, Object> infoDictionary = new NSDictionary<String, Object>();

    private NSBundle() {
        try {
            // Requires STApplication.context to be set before the first mainBundle() call.
            PackageInfo info = STApplication.context.getPackageManager().getPackageInfo(STApplication.context.getPackageName(), 0);
            infoDictionary.put("CFBundleShortVersionString", info.versionName);
            // Stored as text, so readers get a String just like the versionName.
            infoDictionary.put("CFBundleVersion", String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so callers of mainBundle() need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static NSBundle mainBundle() {
        if (mainBundle == null) {
            mainBundle = new NSBundle();
        }
        return mainBundle;
    }

    /**
     * The asset path of name (with ".type" appended when type is given); the assets are read by
     * NSData and the AssetManager from that path.
     */
    public String pathForResource(String name, String type) {
        // Example: ("Menu-Tombs", "sc") gives "Menu-Tombs.sc"; no directory is added.
        return type == null ? name : name + "." + type;
    }
}
