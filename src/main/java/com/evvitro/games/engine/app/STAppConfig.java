/*
 * Holds global debug and feature flags as static booleans. Flags with no initializer start false.
 * Init applies the development settings only when DEV_MODE is true, which it is not as declared,
 * so unless it is changed at run time every flag keeps its initial value.
 */
package com.evvitro.games.engine.app;

import com.evvitro.games.engine.debug.D;

public class STAppConfig {

    public static boolean PERFORMANCE_CHECK;
    public static boolean MEMORY_CHECK;
    public static boolean CLOUD_READ_ONLY;
    public static boolean CLOUD_SYNC_DISABLED;
    public static boolean COLLECT_USAGE;
    public static boolean INSTANT_LEVEL_FINISH;
    public static boolean INSTANT_LEVEL_NEED_ONE_BRICK = true;
    public static boolean DISABLE_PROFILE_SELECTOR = true;
    public static boolean DEV_MODE = false;
    public static boolean DEBUG_MODE = false;
    public static boolean TEST_ADS = false;


    /**
     * Logs a banner through D.error, then assigns a fixed value to each development flag.
     */
    private static void setDevStates() {
        D.error("****** !!!!!!!          !!!!!!! *******");
        D.error("****** !!!!!!!          !!!!!!! *******");
        D.error("****** !!!!!!! DEV MODE !!!!!!! *******");
        D.error("****** !!!!!!!          !!!!!!! *******");
        D.error("****** !!!!!!!          !!!!!!! *******");
        CLOUD_READ_ONLY = false;
        CLOUD_SYNC_DISABLED = false;
        COLLECT_USAGE = false;
        INSTANT_LEVEL_FINISH = false;
        INSTANT_LEVEL_NEED_ONE_BRICK = true;
        DISABLE_PROFILE_SELECTOR = true;

        PERFORMANCE_CHECK = false;
        MEMORY_CHECK = false;
    }

    /**
     * Has an effect only when DEV_MODE is true, and only on flags read after this call.
     */
    public static void Init() {
        if (STAppConfig.DEV_MODE == true) {
            setDevStates();
        }
    }
}
