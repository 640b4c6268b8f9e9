/*
 * Holds one texture's state for TextureController: its asset path, wrap mode, mipmap flag, GL name
 * (0 when not loaded), reference count and pending load/unload counts. prepareLoad and
 * prepareUnload adjust counts that cancel each other out. TextureController.exchangeTextureImages
 * then acts on those counts, and load and unload reset both to zero. bind loads the texture on
 * demand before binding it.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;

public class TextureControllerImage {
    public String fileName;
    public int textureID;
    public Texture.ImageWrap imageWrap;
    public boolean useMipmapping;
    public int refCount;
    public int loadCount, unloadCount;

    public TextureControllerImage(String fileName, Texture.ImageWrap wrap, boolean mipmap) {
        super();
        Texture.ImageWrap.getItem(0);
        this.fileName = fileName;
        this.imageWrap = wrap;
        this.useMipmapping = mipmap;
    }

    /**
     * For a loaded texture, prepareUnload raises unloadCount to 1 and a following prepareLoad
     * lowers it back to 0, so an exchange leaves the texture alone.
     */
    public void prepareLoad() {
        if (textureID == 0) {
            loadCount++;
        } else {
            if (unloadCount != 0) {
                unloadCount--;
            }
        }
    }

    public void prepareUnload() {
        if (textureID != 0) {
            unloadCount++;
        } else {
            if (loadCount != 0) {
                loadCount--;
            }
        }
    }

    public void load() {
        if (textureID == 0) {

            STMainActivity.logMemoryUsed();

            if (STAppConfig.MEMORY_CHECK) {
                D.error("++++++ Load Texture %s", fileName);
            }

            // If generation fails it returns 0, so textureID stays 0 and the next load or bind
            // tries again.
            textureID = TextureController.generateTextureWithFileName(fileName, imageWrap, useMipmapping);

            STMainActivity.logMemoryUsed();

        }
        loadCount = unloadCount = 0;
    }

    public void unload() {
        if (textureID != 0) {

            STMainActivity.logMemoryUsed();

            if (STAppConfig.MEMORY_CHECK) {
                D.error("------ Unload Texture %s", fileName);
            }

            GLUtil.sharedUtil().deleteTexture(textureID);

            textureID = 0;
        }
        loadCount = unloadCount = 0;
    }

    // GL wrap modes indexed by Texture.ImageWrap value
    public static int imageWraps[] =
            {
                    GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_REPEAT, GLES20.GL_MIRRORED_REPEAT,};

    /**
     * Loads lazily, so the first bind after an unload reads the file and uploads it again.
     */
    public void bind() {
        this.load();
        GLUtil.sharedUtil().bindTexture(textureID);
    }
}
