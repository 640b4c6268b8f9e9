/*
 * Bridges the OpenGL view to the game through one shared controller. viewDidLoad measures the
 * screen, derives a scale so the short side maps to 1080 units, and can halve texture sizes on
 * small screens. setupGL then registers uniforms and compiles every shader program. On its first
 * call it builds the Game with that scale; on later calls it keeps the Game and resets cached GL
 * state for a new context. Update, draw and touch calls go to the game only while it exists, and
 * tearDownGL pauses the game and drops it, so the next setupGL builds a new one. viewDidLoad must
 * run before setupGL, because the Game reads viewScale when it is built.
 */
package com.evvitro.games.brickbreaker.interop;

import android.content.Context;
import android.opengl.GLES20;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.Application;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKView;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UITouch;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.texture.TextureController;
import com.evvitro.games.lib.texture.TextureControllerImage;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.uidevice.UIDevice;
import com.evvitro.games.lib.util.FloatColor;

public class GameViewController extends GLKViewController {

    public static GameViewController instance = null;

    /**
     * Lazily creates the shared controller from the application context on first request.
     */
    public static GameViewController getGameViewController() {
        if (instance == null) {
            instance = new GameViewController(Application.context);
        }
        return instance;
    }

    boolean isHighDefinition;
    float viewScale;
    UIDevice.UIDevicePlatform platform;
    UIDevice.UIDeviceFamily deviceFamily;
    /**
     * Null until setupGL runs and again after tearDownGL; every forwarding method checks for null
     * before using it.
     */
    public Game game;
    public static long updateIteration;

    public GameViewController(Context context) {
        super(context);
        // Defaults to the first entry of each enum until viewDidLoad asks the current device.
        platform = UIDevice.UIDevicePlatform.getItem(0);
        deviceFamily = UIDevice.UIDeviceFamily.getItem(0);
    }

    public void viewDidLoad() {
        context = Application.context;

        this.view.context = Application.context;
        this.view.multipleTouchEnabled = false;

        // Width is the smaller bound and height the larger, so the size is the same in either
        // orientation; for example, 1920 by 1080 bounds become 1080 by 1920.
        CGSize viewSize = new CGSize(M.MIN(this.view.bounds.size.width, this.view.bounds.size.height), M.MAX(this.view.bounds.size.width, this.view.bounds.size.height));
        this.platform = UIDevice.currentDevice().platformType();
        this.deviceFamily = UIDevice.currentDevice().deviceFamily();

        // Scale maps the short side to 1080 units: a width of 720 gives 1.5, 1080 gives 1.0 and
        // 1440 gives 0.75.
        this.viewScale = 1080.0f / viewSize.width;
        this.isHighDefinition = true;

        // Low resolution screens use half-size textures
        if (viewSize.height * this.view.contentScaleFactor <= 1024) {
            // For example, a long side of 1024 at a content scale factor of 1 gives 1024, which is
            // within the limit, so textures are halved; at a factor of 2 it gives 2048 and the
            // division is left unchanged.
            TextureController.sharedTextureController().textureSizeDivision = 2;
        }

        this.preferredFramesPerSecond = -45.0f;
    }

    public void setupGL() {
        GLUtil util = GLUtil.sharedUtil();
        // Resets the shared program marker before init, then registers the uniform names before
        // any program is loaded.
        GLUtil.lastProgram = GLUtil.MAX_PROGRAMS;
        util.init();

        util.addUniform("u_textureOffset0", Core.UNIFORM_TEXTUREOFFSET0);
        util.addUniform("u_textureRotation0", Core.UNIFORM_TEXTUREROTATION0);
        util.addUniform("u_textureRect0", Core.UNIFORM_TEXTURERECT0);
        util.addUniform("u_textureRect1", Core.UNIFORM_TEXTURERECT1);
        util.addUniform("u_textureRect2", Core.UNIFORM_TEXTURERECT2);

        util.loadShaders("Color", GLUtil.PROGRAM_COLOR, GLUtil.color2DVertexAttributes, 1);
        util.loadShaders("Texture", GLUtil.PROGRAM_TEXTURE, GLUtil.texture2DVertexAttributes, 2);
        util.loadShaders("TextureBackground", Core.PROGRAM_TEXTURE_BACKGROUND, GLUtil.texture2DVertexAttributes, 2);
        util.loadShaders("TextureBackgroundLava", Core.PROGRAM_TEXTURE_BACKGROUND_LAVA, GLUtil.texture2DVertexAttributes, 2);
        util.loadShaders("TextureCoverage", Core.PROGRAM_TEXTURE_COVERAGE, GLUtil.texture2DVertexAttributes, 2);
        util.loadShaders("TextureGrayscale", Core.PROGRAM_TEXTURE_GRAYSCALE, GLUtil.texture2DVertexAttributes, 2);
        util.loadShaders("TextureLighting", Core.PROGRAM_TEXTURE_LIGHTING, GLUtil.texture2DVertexAttributes, 2);
        util.loadShaders("TextureLightingGlobal", Core.PROGRAM_TEXTURE_LIGHTING_GLOBAL, GLUtil.texture2DVertexAttributes, 2);
        util.loadShaders("TextureMask", Core.PROGRAM_TEXTURE_MASK, GLUtil.texture2DVertexAttributes, 2);

        if (game == null) {
            D.w("****** Start Loading: " + System.currentTimeMillis());
            // Built only once; start and finish times are logged around the construction.
            this.game = new Game(this, this.viewScale, this.isHighDefinition);
            D.w("****** Finish Loading: " + System.currentTimeMillis());
        } else {
            // GL context was recreated: reset cached state and reload buffers
            GLES20.glEnable(GLES20.GL_BLEND);
            GLUtil.sharedUtil().setBlendMode(Enums.BlendMode.bmBlend);
            // Clearing these last-used markers, using null and -1 sentinels, keeps cached state
            // from the old context from matching anything, so the next calls set GL state again.
            GLUtil.lastVertexArray = null;
            GLUtil.lastVertexBuffer = -1;
            GLUtil.lastTint = new FloatColor(-1f, -1f, -1f, -1f);
            GLUtil.lastProgramFP = -1;
            GLUtil.lastUniformForFP = -1;
            GLUtil.sharedUtil().activeVertexArray = null;
            int i = 0;
            // Clears every texture binding slot held by the shared util.
            while (i < GLUtil.MAX_TEXTURE_BINDINGS) {
                GLUtil.sharedUtil().activeTextureIDs[i] = 0;
                ++i;
            }
            // Each registered vertex array regenerates its buffer data in the new context.
            for (VertexArray vertexArray : VertexArray.vertexArrays) {
                vertexArray.reGenBufferData();
            }
            for (TextureControllerImage textureImage : TextureController.sharedTextureController().textureImages.values()) {
                // Every texture image of the shared texture controller is unloaded, since its GL
                // resources belonged to the previous context.
                textureImage.unload();
            }
        }
    }

    public void tearDownGL() {

        // The game is paused with a false flag before the reference is dropped; clearing it makes
        // the next setupGL build a new Game.
        this.game.pauseByOS(false);
        this.game = null;

        GLUtil.sharedUtil().tearDown();
    }

    public void glkViewControllerUpdate(GLKViewController controller) {

    }

    @Override
    public void update(float dt) {
        if (this.game != null) {
            // The game advances by dt, while both sound controllers advance by the inherited
            // timeSinceLastUpdate.
            this.game.iterateByDelta(dt);
            SoundController.sharedSoundController().iterateByDelta(timeSinceLastUpdate);
            AVSoundController.sharedSoundController().iterateByDelta(timeSinceLastUpdate);
        }

    }


    @Override
    public void glkView(GLKView view, CGRect rect) {
        if (this.game != null) {
            // Nothing is drawn while no game exists.
            this.game.draw();
        }
    }

    @Override
    public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
        if (this.game != null) {
            // Touches arriving while the game is null are dropped, and the same holds for the
            // other touch handlers below.
            this.game.touchesBegan(touches, event);
        }
    }

    @Override
    public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
        if (this.game != null) {
            this.game.touchesMoved(touches, event);
        }
    }

    @Override
    public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
        if (this.game != null) {
            this.game.touchesEnded(touches, event);
        }
    }

    @Override
    public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
        if (this.game != null) {
            this.game.touchesCancelled(touches, event);
        }
    }

    public void didReceiveMemoryWarning() {
    }

    public void dealloc() {

    }
}
