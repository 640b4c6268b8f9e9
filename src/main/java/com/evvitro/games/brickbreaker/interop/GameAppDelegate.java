/*
 * Handles app lifecycle callbacks for the game through one shared delegate. At launch it prepares
 * version data, configures and starts analytics, and records version keys for crash reports.
 * Losing focus pauses the game if it is being played. Going to the background pauses the game and
 * both sound controllers. Returning to the foreground resumes the game, can start a sign-in on the
 * UI thread and resumes the sound sources. The remaining callbacks do nothing, and the two boolean
 * ones always return true.
 */
package com.evvitro.games.brickbreaker.interop;

import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.faextension.FIRCrashlytics;
import com.evvitro.games.lib.gaiextension.GAI;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.UIApplication;
import com.evvitro.games.lib.interop.UIUserNotificationSettings;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.util.VersionController;

public class GameAppDelegate {

    /**
     * Created lazily by getInstance on first use and then reused.
     */
    public static GameAppDelegate instance = null;

    public static GameAppDelegate getInstance() {
        if (instance == null) {
            instance = new GameAppDelegate();
        }
        return instance;
    }

    /**
     * Launch always reports success, even when recording the crash-report keys fails.
     */
    public boolean applicationDidFinishLaunchingWithOptions(UIApplication application, NSDictionary<String, Object> launchOptions) {

        // Init current version
        VersionController.sharedVersionController();

        // GAI analytics
        GAI gai = GAI.sharedInstance();
        gai.trackUncaughtExceptions = true;
        gai.dispatchInterval = 60.0;

        // Both analytics settings are assigned before init, so init starts with them already in
        // place.
        gai.init();

        // Any exception from the crash-reporting calls is swallowed so that it cannot stop the
        // launch; a key set before the failure stays set.
        try {
            FIRCrashlytics.crashlytics().setCustomValue(VersionController.currentVersion().version, "game.currentVersion");
            FIRCrashlytics.crashlytics().setCustomValue(VersionController.currentBuild(), "game.currentBuild");
            FIRCrashlytics.crashlytics().setCustomValue(VersionController.firstVersion().version, "game.firstVersion");
        }
        catch (Exception exc) { }

        return true;
    }

    public void applicationWillResignActive(UIApplication application) {
        Game.game().pauseIfInGame();
    }

    public void applicationDidEnterBackground(UIApplication application) {
        // The flag passed is true unless an ad is about to be presented. All sound sources are
        // paused after the game.
        Game.game().pauseByOS(!STMainActivity.willPresentAd);
        SoundController.sharedSoundController().pauseAllSources();
        AVSoundController.sharedSoundController().pause();
    }

    public void applicationWillEnterForeground(UIApplication application) {
        // Nothing is resumed when no game exists yet.
        if (Game.game() != null) {
            Game.game().resumeByOS(true);

            if (STUserDataManager.autoSignIn.value) {
                // The sign-in call is posted to the activity's UI thread instead of running inside
                // this callback.
                STMainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        STMainActivity.instance.signIn(false, true);
                    }
                });
            }

            // Resumes the sources that pauseAllSources stopped when the app went to the
            // background.
            SoundController.sharedSoundController().resumeAllSources();
        }
    }

    public void applicationDidBecomeActive(UIApplication application) {
    }

    public void applicationDidRegisterUserNotificationSettings(UIApplication application, UIUserNotificationSettings notificationSettings) {
    }

    public boolean applicationOpenURL(UIApplication application, NSURL url, String sourceApplication, Object annotation) {
        return true;
    }

    public void applicationWillTerminate(UIApplication application) {
    }

}
