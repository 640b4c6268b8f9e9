/*
 * Serves as the abstract base for the application, wrapping the subclass hooks in methods with a
 * leading double underscore. Creating an instance registers it as the static instance and runs
 * init if the app is not yet initialized. __update and __draw call the subclass only while it is
 * not paused. __loadResources reloads resources, marks the app initialized and then resumes it.
 * ResolveStringId gives each distinct string its own sequential integer id.
 */
package com.evvitro.games.engine.app;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;
import com.evvitro.games.engine.core.STIntervalManager;

import java.util.HashMap;
import java.util.Map;

import org.codechimp.apprater.AppRater;

public abstract class STApplication {

    public static GLES20 gl;
    public static AndroidGL20 mGlEs20;
    public static Context context;
    public static boolean devModeIsReady = false;
    public static STApplication instance = null;
    public String name;
    public boolean paused = false;
    public boolean initialized = false;

    public static boolean readyToSignIn = false;
    public static String initialProfile = null;
    public static boolean gameCenterAvailable = false;
    public static String playerName = "";
    public STApplicationRenderer renderer;

    public STApplication(String name, Context context) {

        // Set before __init so that the subclass's init can already reach the instance.
        STApplication.instance = this;

        this.__init();
    }

    private static int nextId = 0;

    private static Map<String, Integer> stringIds = new HashMap<String, Integer>();

    /**
     * Ids start at 0 and are handed out in order of first request: "a" gives 0, "b" gives 1 and
     * "a" again gives 0.
     */
    public static int ResolveStringId(String str) {
        int strId;
        if (STApplication.stringIds.containsKey(str)) {
            strId = STApplication.stringIds.get(str);
        } else {
            strId = STApplication.nextId++;
            stringIds.put(str, strId);
        }
        return strId;
    }

    public boolean performanceCheckRequired = false;

    public abstract void onPause();

    public abstract void onResume();

    public abstract void reloadResources();

    public abstract void surfaceChanged(int width, int height);

    public abstract void init();

    public abstract void update(float dt);

    public abstract void draw();

    public void __onPause() {
        // Marked paused before the hook runs, so __update and __draw skip the subclass from this
        // point.
        this.paused = true;

        onPause();
    }

    public void __onResume() {
        onResume();

        // Cleared only after onResume returns, so update and draw resume only once the subclass
        // has finished resuming.
        this.paused = false;
    }

    public void __loadResources() {
        reloadResources();
        // initialized becomes true before __onResume, so a later __init call no longer runs init.
        initialized = true;
        __onResume();
    }

    public void __init() {
        // init runs only while initialized is false; only __loadResources sets it to true.
        if (!initialized) {
            Log.i("SNT", "Application is already initialized");
            AppRater.context = STMainActivity.instance;

            this.init();
        }
    }

    public void __freeResources() {
    }

    public void __surfaceChanged(int width, int height, String screenName) {
        // The viewport is set to the whole surface before the renderer and the subclass learn the
        // new size.
        GLES20.glViewport(0, 0, width, height);
        STApplicationRenderer.setNewScreenSize(width, height, screenName);

        this.surfaceChanged(width, height);
    }

    public void __update(float elapsedTime) {

        if (!this.paused) {
            // Timed intervals advance before the subclass update, and both are skipped while
            // paused.
            STIntervalManager.update(elapsedTime);
            this.update(elapsedTime);
        }

    }

    public void __draw() {
        if (!this.paused) {
            this.draw();
        }
    }

}
