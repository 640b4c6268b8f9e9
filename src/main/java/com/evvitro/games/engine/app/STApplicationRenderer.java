/*
 * Drives the game loop on the GLSurfaceView render thread. onSurfaceCreated initializes the
 * engine's static subsystems, creates or reuses the single STApplication, and then either starts a
 * performance analyzer or loads resources. onSurfaceChanged pushes viewport and screen-size
 * changes. onDrawFrame runs the analyzer until it has a result, then advances audio and calls the
 * application's update and draw each frame. With a positive target frame rate, each frame sleeps
 * for the rest of its budget, and every FPSCheckInterval frames the measured rate feeds back into
 * a sleep correction held in static fields.
 */
package com.evvitro.games.engine.app;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.badlogic.gdx.math.Matrix4;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.PerformanceAnalyzer;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.brickbreaker.interop.GameAppDelegate;
import com.evvitro.games.brickbreaker.interop.GameViewController;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.STSystem;
import com.evvitro.games.engine.core.ZRunnable;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.debug.Delta;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.sound.AL;
import com.evvitro.games.lib.util.PrewarmedPool;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class STApplicationRenderer implements GLSurfaceView.Renderer {

    public static boolean appReady = false;

    public STApplication application = null;
    PerformanceAnalyzer pa = null;

    public long startTime = System.currentTimeMillis();
    public long lastUpdateTime = System.currentTimeMillis() - 1;
    public long lastUpdateTimeReal = SystemClock.elapsedRealtime() - 1;

    public STApplicationSurface surface = null;

    /**
     * Stores the rate and, for a positive value, the frame budget in nanoseconds: 60 gives 1e9/60,
     * about 16,666,666 ns. Zero or a negative value leaves the budget as it was but makes
     * onDrawFrame skip pacing entirely.
     */
    public static void setTargetFPS(float value) {
        targetFPS = value;
        if (value > 0)
            targetFrameTime = (long) (1e9/value);
    }

    /**
     * Updates the global screen size and the scale dwr, the smaller of the two axis ratios, so the
     * design fits both ways: a 1620x1920 screen with a 540x960 design gives min(3, 2) = 2.
     */
    public static void setNewScreenSize(int width, int height, String caller) {
        G.screenWidth = width;
        G.screenHeight = height;
        G.dwr = Math.min(G.screenWidth/G.designedWidth, G.screenHeight/G.designedHeight);
    }

    /**
     * Negative means no frame-rate cap; onDrawFrame picks its branch by the sign of this value.
     */
    public static float targetFPS = -1.0f;
    /**
     * Frames between FPS measurements and sleep corrections; fpsCheck counts down from it.
     */
    public static int FPSCheckInterval = 240;
    public static int fpsCheck = FPSCheckInterval;
    /**
     * Both sums are in nanoseconds over the current check interval and are cleared when fpsCheck
     * reaches zero; sleepTime tells the correction step whether any sleeping happened.
     */
    public static long worktime;
    public static long sleepTime;
    public static int delayCorrectionCheck = FPSCheckInterval*2;
    public static long targetFrameTime = (long)(1000.0f/targetFPS);
    public static long drawIteration = 0;
    /**
     * Nanoseconds added to every paced sleep; a negative value shortens sleeps when the measured
     * rate falls short of the target.
     */
    public static long sleepCorrection = 0;
    public static int fpsTargetCheck = 0;

    /**
     * The static initializers run first, before GL state is set and before the application is
     * touched.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        G.init();
        P.initPools();
        Enums.init();
        Core.init();

        D.on();

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glClearColor(0, 0, 0, 0);

        // STApplication.instance outlives this renderer, so a recreated surface reuses the
        // existing application; only the first creation builds one through the subclass factory
        // and links it back here.
        if (STApplication.instance == null) {
            STApplication.instance = CreateAppliaction();
            application = STApplication.instance;
            application.renderer = this;
        }
        application = STApplication.instance;

        onSurfaceCreatedPost();

        // An analyzer is created only when the application asks for a check, the clamp value is
        // still -1 and no analyzer exists; otherwise resources load now, and a load failure goes
        // to D.fatal instead of escaping the callback.
        if (STApplication.instance.performanceCheckRequired && STSystem.performanceTestResultClamp == -1.0f && pa == null) {
            pa = getPerformanceAnanalyzer();
        } else {
            try {
                STApplication.instance.__loadResources();
            } catch (Exception ex) {
                D.fatal(ex);
            }
        }

        // Baselines are reset to now, in nanoseconds except lastUpdateTimeReal in milliseconds, so
        // the first frame's delta and FPS interval leave out setup time.
        startTime = SystemClock.elapsedRealtimeNanos();
        lastUpdateTime = SystemClock.elapsedRealtimeNanos();
        lastUpdateTimeReal = SystemClock.elapsedRealtime();
    }

    /**
     * Runs four labeled timings through D.delta, each doing 5000 iterations: multiply through
     * GLKit, the GLKMatrix4 mul method, the Matrix4 mul path, and binding a 2D matrix to the
     * texture-lighting program; the group goes through execute(10), then D.off() follows.
     */
    public static ZRunnable performanceTest = new ZRunnable() {
                @Override
                public void run() {
                    (new ZRunnable() {
                        @Override
                        public void run() {
                            D.delta.run("GLKMatrix4 Operation GLKit 5000", new Runnable() {
                                @Override
                                public void run() {
                                GLKMatrix4 m1 = GLKMatrix4.createIdentity();
                                GLKMatrix4 m2 = GLKMatrix4.createIdentity();
                                    for (int i = 0; i < 5000; ++i) {
                                        m1.set(m2);
                                        m1 = GLKit.GLKMatrix4MultiplySelf(m1, m2);
                                    }
                                }
                            });
                            D.delta.run("GLKMatrix4 Operation Direct 5000", new Runnable() {
                                @Override
                                public void run() {
                                GLKMatrix4 m1 = GLKMatrix4.createIdentity();
                                GLKMatrix4 m2 = GLKMatrix4.createIdentity();
                                    for (int i = 0; i < 5000; ++i) {
                                        m1.set(m2);
                                        m1 = m1.mul(m2);
                                    }
                                }
                            });
                            D.delta.run("Matrix4 Operation 5000", new Runnable() {
                                @Override
                                public void run() {
                                Matrix4 m1 = new GLKMatrix4().idt();
                                Matrix4 m2 = new GLKMatrix4().idt();
                                    for (int i = 0; i < 5000; ++i) {
                                        m1.set(m2);
                                        m1 = m1.mul(m2);
                                    }
                                }
                            });
                            D.delta.run("Bind Matrix 5000", new Runnable() {
                                @Override
                                public void run() {
                                GLUtil glu = GLUtil.sharedUtil();
                                glu.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
                                GLKMatrix4 m1 = GLKMatrix4.createIdentity();
                                    for (int i = 0; i < 5000; ++i) {
                                        glu.bind2DMatrix(m1);
                                    }
                                }
                            });
                        }
                    }).execute(10);
                    D.off();
                }
            };

    public static long iterations = 0;
    public static boolean performanceDebugOn = false;
    private static List<Float> fps1 = new NSArray<>();
    private static List<Float> fps2 = new NSArray<>();

    /**
     * Called once per frame on the render thread; beyond pool updates and blend setup it does
     * nothing until the application is initialized.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        PrewarmedPool.UpdateAll();
        if(STAppConfig.PERFORMANCE_CHECK) {
            D.delta.pushOn();
        }
        ++iterations;
        // Premultiplied-alpha blending is set again every frame, so a blend change made during
        // drawing does not carry into the next frame.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // While the analyzer's deltaTime is still -1, each frame calls doTest and returns; once a
        // value is stored, the normal update path takes over.
        if (pa != null && pa.deltaTime == -1) {
            pa.doTest();
            return;
        } else {
            if (application != null && application.initialized) {
                if (STAppConfig.DEV_MODE) {
                    // In dev mode nothing runs until the dev flag is ready. On the first frame
                    // where Game.game() is null the game is bootstrapped here: view setup, target
                    // FPS from the controller, launch, GL setup, then a timer and correction reset
                    // so setup time is not counted.
                    if (!STApplication.devModeIsReady)
                        return;
                    if (Game.game() == null) {
                        try {
                            GameViewController.getGameViewController().viewDidLoad();
                            STApplicationRenderer.setTargetFPS(GameViewController.getGameViewController().preferredFramesPerSecond);
                            GameAppDelegate.getInstance().applicationDidFinishLaunchingWithOptions(null, null);
                            GameViewController.getGameViewController().setupGL();
                            this.startTime = this.lastUpdateTime = SystemClock.elapsedRealtimeNanos();
                            sleepCorrection = 0;
                            fpsCheck = FPSCheckInterval;
                        } catch (Exception ex) {
                            D.fatal(ex);
                        }
                    }
                }
                // fpsCheck counts down every frame, so this block runs once per FPSCheckInterval
                // frames; for example, 240 frames over 4e9 ns gives G.fps = 240 / 4 = 60.
                boolean writePerformanceLog = -- fpsCheck == 0;
                if (writePerformanceLog) {
                    long curTime = SystemClock.elapsedRealtimeNanos();
                    long interval = curTime - startTime;
                    startTime = curTime;
                    G.fps = (float)(FPSCheckInterval / (interval / 1e9));

                    // adjust the sleep time so the measured frame rate approaches the target one
                    if(STApplicationRenderer.targetFPS > 0) {
                        // The correction moves only if sleeping happened in the interval. Target
                        // 60 with measured 50 adds min((long)(16.67 ms - 20 ms) * 0.98, 30 ms),
                        // about -3.27 ms, which shortens sleeps; a measured rate above target adds
                        // at most 30 ms. With no sleep the frames already overran, so the
                        // correction resets.
                        if (sleepTime / FPSCheckInterval > 0) {
                            sleepCorrection += M.MIN((long) (1e9f / targetFPS - 1e9f / G.fps) * 0.98f, 3e7f);
                        } else {
                            sleepCorrection = 0;
                        }
                    }
                    worktime = 0;
                    sleepTime = 0;

                    fpsCheck = FPSCheckInterval;
                    if(STAppConfig.PERFORMANCE_CHECK) {
                        D.e("TargetFPS: %.2f FPS: %.2f C: %.0f", STApplicationRenderer.targetFPS, G.fps, sleepCorrection/G.MtoNd);
                        D.e(iterations + ": -------------------------------------");
                        D.delta.reportAll(FPSCheckInterval, null, Delta.DeltaReportMode.drmFull);
                        D.delta.clearAll();
                    }
                }
                try {
                    // Audio advances by wall-clock milliseconds, independent of the clamped game
                    // delta.
                    long curTimeReal = SystemClock.elapsedRealtime();
                    long dtReal = curTimeReal - lastUpdateTimeReal;
                    lastUpdateTimeReal = curTimeReal;
                    AL.update(dtReal);
                    if(STApplicationRenderer.targetFPS > 0) {
                        long curTime = SystemClock.elapsedRealtimeNanos();
                        // Game delta in seconds, capped at 0.05 s so a long stall does not become
                        // one huge step.
                        float dt = (float)M.MIN((curTime - lastUpdateTime) / 1e9, 50f/1e3f);
                        lastUpdateTime = curTime;

                        if(STAppConfig.PERFORMANCE_CHECK) {
                            application.__update(dt);
                            application.__draw();
                        } else {
                            application.__update(dt);
                            application.__draw();
                        }

                        // Measured from the stamp taken just before update, so this is
                        // update-plus-draw time; the interval sum counts at most 60 ms per frame.
                        long workTime = SystemClock.elapsedRealtimeNanos() - lastUpdateTime;
                        worktime += M.MIN(workTime, 60000000L);
                        // Frames over budget skip sleeping. Otherwise the sleep is the remaining
                        // budget plus correction, never negative, truncated to whole milliseconds:
                        // budget 16,666,666 ns, work 5,000,000 ns and correction -1,000,000 ns
                        // give 10,666,666 ns, so a 10 ms sleep.
                        if(workTime < targetFrameTime) {
                            long s = M.MAX(0L, targetFrameTime - workTime + sleepCorrection);
                            sleepTime += s;
                            Thread.sleep((long) (s / 1000000.0));
                        }
                    } else {
                        long curTime = SystemClock.elapsedRealtimeNanos();
                        // Uncapped branch: no sleeping, and the delta is capped at 42 ms instead.
                        float dt = M.MIN(curTime - lastUpdateTime,  42000000L) / 1e9f;
                        lastUpdateTime = curTime;

                        if(STAppConfig.PERFORMANCE_CHECK) {
                            D.delta.pushOn().start("Iterate");
                            application.__update(dt);
                            D.delta.stop("Iterate");
                            D.delta.start("Draw");
                            application.__draw();
                            D.delta.stop("Draw").popTrace();
                        } else {
                            application.__update(dt);
                            application.__draw();
                        }
                    }
                } catch (Exception ex) {
                    // A frame failure is reported, then rethrown unchecked so it propagates out of
                    // onDrawFrame.
                    D.fatal(ex);
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Last size passed to the application; repeated calls with the same size are not forwarded.
     */
    public int prevWidth = 0;
    public int prevHeight = 0;

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLUtil.checkGlError("onSurfaceChanged", false);

        // Viewport and global screen size update on every call. Only the application notification
        // depends on a size change, and it is skipped while no application exists, which leaves
        // the previous size unchanged for the next call.
        GLES20.glViewport(0, 0, width, height);
        setNewScreenSize(width, height, "STApplicationRenderer.onSurfaceChanged");
        if (application != null) {
            if (prevWidth != width || prevHeight != height) {
                prevWidth = width;
                prevHeight = height;
                application.__surfaceChanged(width, height, "STApplicationRenderer.onSurfaceChanged");
            }
        }
    }

    /**
     * Subclass hooks: the factory runs only when no STApplication exists, getPerformanceAnanalyzer
     * only when a check is needed, and onSurfaceCreatedPost after the application is linked but
     * before resources load.
     */
    public abstract STApplication CreateAppliaction();
    public abstract PerformanceAnalyzer getPerformanceAnanalyzer();
    public abstract void onSurfaceCreatedPost();
    public abstract void onSurfaceCreatedFinal();
}
