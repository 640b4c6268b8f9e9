package com.evvitro.games.engine.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;

import java.util.UUID;

/**
 * Base of the game's activity and the engine's way to the platform: the app-wide device values,
 * the UI- and GL-thread bridges, billing, Play Games sign-in, the interstitial ad and analytics.
 * The subclass builds billingClient, signs in and shows the GL surface; this class only sets up
 * the values and services below in onCreate.
 */
public abstract class STMainActivity extends Activity {

    /**
     * Set first in onCreate; the static helpers below dereference it, so they must not be called
     * before then.
     */
    public static STMainActivity instance;

    /** True from showing an interstitial until it is closed, so backgrounding for it is not a real pause. */
    public static boolean willPresentAd = false;
    /**
     * Tracks interstitialAd != null: set when an ad loads, cleared when it is taken for showing.
     */
    public static boolean admobAdIsready = false;
    /** Dev-mode switch: the next cloud sync wipes the cloud save. */
    public static boolean deleteCloudProfileOnce = false;
    /** Id of this install, made once and kept; it marks which install wrote the cloud save. */
    public static String appInstanceId = "";
    /** Full display size in pixels. */
    public static long screenWidth = 0;
    public static long screenHeight = 0;
    /** Heap limit of the app in KB. */
    public static long maxHeapSize = 0;
    /** Output sample rate of the device in Hz; picks the "Sounds<rate>" asset folder. */
    public static int sampeRate = 48000;

    public BillingClient billingClient;
    public GoogleSignInAccount googleSignInAccount;
    public FirebaseAnalytics mFirebaseAnalytics;

    private GLSurfaceView glSurface;
    private InterstitialAd interstitialAd;
    private final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestScopes(new Scope(Scopes.DRIVE_APPFOLDER))
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First, because STUserDataManager and STApplication reach the activity through it.
        instance = this;

        STDisplayMetrics metrics = new STDisplayMetrics();
        // getMetrics leaves out the system bars; the next line gives the whole display, which
        // screenWidth and screenHeight take.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getWindowManager().getDefaultDisplay().getRealSize(metrics.realSize);
        screenWidth = metrics.realSize.x;
        screenHeight = metrics.realSize.y;

        // maxMemory is in bytes, e.g. 268435456 / 1024 = 262144 KB.
        maxHeapSize = Runtime.getRuntime().maxMemory() / 1024;

        // The property is a decimal string such as "44100"; when the device gives none, the 48000
        // default stays.
        String rate = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (rate != null) {
            sampeRate = Integer.parseInt(rate);
        }

        SharedPreferences install = getSharedPreferences("AppInstance", Context.MODE_PRIVATE);
        appInstanceId = install.getString("appInstanceId", null);
        // Only the first launch makes an id; later launches read the stored one.
        if (appInstanceId == null) {
            // No ':' in it: the cloud save description is "<id>:<compressed>".
            appInstanceId = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is on disk before onCreate goes on.
            install.edit().putString("appInstanceId", appInstanceId).commit();
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Loaded at start so an ad can be ready before displayInterstitial is first called.
        loadInterstitial();
    }

    @Override
    protected void onDestroy() {
        // billingClient is built by the subclass and may still be null here.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * Remembers the GL surface shown, for runOnGLThread.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Only a GLSurfaceView is remembered; other views leave the earlier surface in place.
        if (view instanceof GLSurfaceView) {
            glSurface = (GLSurfaceView) view;
        }
    }

    /**
     * Gives r the activity before posting it; needs onCreate to have run.
     */
    public static void onUiThread(ActivityRunnable r) {
        r.activity = instance;
        instance.runOnUiThread(r);
    }

    /**
     * Queues r on the GL thread of the surface shown.
     */
    public void runOnGLThread(Runnable r) {
        // Precondition: a GLSurfaceView was passed to setContentView; until then glSurface is
        // null.
        glSurface.queueEvent(r);
    }

    /**
     * Shows message in a dialog on the UI thread; callable from any thread. D separates lines with
     * "##".
     */
    public static void showSimpleDialog(final String message) {
        // The dialog must be built on the UI thread, hence the post.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(instance)
                        .setMessage(message != null ? message.replace("##", "\n") : null)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Logs the Java and native heap in use, when STAppConfig.MEMORY_CHECK is on.
     */
    public static void logMemoryUsed() {
        if (STAppConfig.MEMORY_CHECK) {
            Runtime runtime = Runtime.getRuntime();
            D.error("Memory used: heap %d KB of %d KB, native %d KB",
                    (runtime.totalMemory() - runtime.freeMemory()) / 1024, runtime.maxMemory() / 1024,
                    Debug.getNativeHeapAllocatedSize() / 1024);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Play Games sign-in
    //--------------------------------------------------------------------------------------------

    /**
     * Signs in to Play Games with the app-folder scope the saved games need. interactive: the
     * person may be asked when a silent sign-in fails; auto: not started by the person, so
     * STUserDataManager.autoSignIn is left as it is (a sign-in the person starts turns it on).
     * Once signed in, the cloud save is synced when the game is running.
     */
    public void signIn(final boolean interactive, final boolean auto) {
        signIn(interactive, auto, null);
    }

    /** As signIn(interactive, auto); then, if given, runs once the sign-in has succeeded. */
    public void signIn(final boolean interactive, final boolean auto, final Runnable then) {
        // Only a silent sign-in is tried here; interactive only decides whether a failure is shown
        // as a toast.
        GoogleSignIn.getClient(this, signInOptions).silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                // On failure the earlier account, name and flags stay as they were, and then is
                // not run.
                if (!task.isSuccessful()) {
                    D.error("---Play Games sign-in failed: %s", task.getException());
                    if (interactive) {
                        Toast.makeText(STMainActivity.this, "Google Play Games sign-in failed", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                googleSignInAccount = task.getResult();
                STApplication.playerName = googleSignInAccount.getDisplayName();
                STApplication.gameCenterAvailable = true;
                // Only a sign-in the person started turns autoSignIn on; automatic ones leave it
                // unchanged.
                if (!auto) {
                    STUserDataManager.autoSignIn.set(true, true);
                }
                D.error("+++Signed in to Play Games as %s", STApplication.playerName);

                // The sync must run on the GL thread; before a GL surface is shown there is no
                // thread to queue on, so it is skipped.
                if (glSurface != null) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            NSUbiquitousKeyValueStore.defaultStore().synchronizeSyncAgain();
                        }
                    });
                }
                // Runs on the main thread, where Task listeners are called when no executor is
                // given.
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    public boolean isSignedIn() {
        return googleSignInAccount != null;
    }

    /** Whether the account granted the Drive app folder, where the saved games are kept. */
    public boolean hasAppFolderPermission() {
        return GoogleSignIn.hasPermissions(googleSignInAccount, new Scope(Scopes.DRIVE_APPFOLDER));
    }

    /**
     * Opens Play Games' achievements screen, or with leaderboards its leaderboards screen, on the
     * UI thread; callable from any thread. Not signed in, the person is signed in first, as for a
     * sign-in they start, and the screen opens if that succeeds.
     */
    public void showPlayGamesScreen(final boolean leaderboards) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isSignedIn()) {
                    // this is passed as then, so after a successful sign-in the same runnable runs
                    // again and opens the screen; after a failure nothing opens.
                    signIn(true, false, this);
                    return;
                }
                if (leaderboards) {
                    Games.getLeaderboardsClient(STMainActivity.this, googleSignInAccount).showAllLeaderboards(STMainActivity.this);
                } else {
                    Games.getAchievementsClient(STMainActivity.this, googleSignInAccount).showAchievements(STMainActivity.this);
                }
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    // Interstitial ad
    //--------------------------------------------------------------------------------------------

    private void loadInterstitial() {
        InterstitialAd.load(this, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // A failed load leaves both unchanged; the next load starts only when a shown ad
                // is dismissed with reload.
                interstitialAd = ad;
                admobAdIsready = true;
            }
        });
    }

    /**
     * Shows the loaded interstitial (UI thread); nothing when none is loaded. An ad shows once:
     * with reload, the next one is loaded when this one is closed.
     */
    public void displayInterstitial(final boolean reload) {
        if (interstitialAd == null) {
            D.error("---No interstitial loaded");
            return;
        }
        // Taken and cleared before show, so a second call while this ad is up finds none and
        // cannot show the same ad twice.
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        admobAdIsready = false;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                willPresentAd = false;
                if (reload) {
                    loadInterstitial();
                }
            }
        });
        // Set before show, so the pause caused by the ad's own screen already sees it; only a
        // dismissal clears it.
        willPresentAd = true;
        ad.show(this);
    }
}
