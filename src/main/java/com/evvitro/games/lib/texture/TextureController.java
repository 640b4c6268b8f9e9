/*
 * Loads image assets into OpenGL ES 2.0 textures and keeps a registry of one
 * TextureControllerImage per asset path, with reference counts. getTexture creates or reuses an
 * entry and raises its count, and releaseTexture lowers it. unloadNotUsed and freeNotUsedExcept
 * then drop textures whose count has reached zero. Entries call back into
 * generateTextureWithFileName when they load. unloadAndRememberTextureImages and
 * loadRememberedTextureImages work as a pair in that order, sharing the rememberedTextureImages
 * snapshot. A separate static bitmap cache keeps file names sorted by bitmap byte size.
 */
package com.evvitro.games.lib.texture;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;

import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TextureController {
    /**
     * Created on the first sharedTextureController call and reused after that.
     */
    public static TextureController textureController = null;
    /**
     * Keyed by the exact path passed to getTexture, so each path has one entry.
     */
    public NSMutableDictionary<String, TextureControllerImage> textureImages;
    public int textureSizeDivision;
    public int minimumTextureSize;
    /**
     * Snapshot set by unloadAndRememberTextureImages and set back to null by
     * loadRememberedTextureImages.
     */
    public NSArray<TextureControllerImage> rememberedTextureImages;

    public static NSDictionary<String, Bitmap> cachedBitmaps = new NSDictionary<String, Bitmap>();
    /**
     * Holds the keys of cachedBitmaps, re-sorted largest first each time addToCache adds a name.
     */
    public static NSArray<String> bitmapsInSizeOrder = new NSArray<String>();

    public static TextureController sharedTextureController() {
        if (textureController == null) {
            textureController = new TextureController();
        }

        return textureController;
    }

    /**
     * Returns the new GL texture name, or 0 if any exception occurs or the decode yields no
     * bitmap. The new texture is left bound, so the caller's GL binding changes; GL calls need a
     * current context on this thread.
     */
    public static int generateTextureWithFileName(final String originalFileName, Texture.ImageWrap wrap, Boolean useMipmapping) {

        int textureID = 0;

        try {
            String fileName = originalFileName;
            try {
                System.gc();
                AssetManager assets = STApplication.context.getAssets();
                try {
                    // Prefer a .webp variant of the texture when one is bundled
                    String webFileName = fileName.replace(".png", ".webp");
                    // The match is against "GameResources/Textures/" plus the listed name, so the
                    // swap only happens when fileName is a full path in that folder. If listing
                    // fails, the error is logged and the original name is used.
                    String files[] = assets.list("GameResources/Textures");
                    for (String file : files) {
                        if (("GameResources/Textures/" + file).equals(webFileName)) {
                            fileName = webFileName;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    D.error(e);
                }

                InputStream is = assets.open(fileName);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;

                // Worked cases: a 540x960 screen gives minWidth 540 and always halves. 1080x1920
                // gives 1080 and full size unless maxHeapSize is positive and below 96 * 1024.
                // 720x1280 gives 720, which halves only the listed large images.
                long minWidth = Math.min(STMainActivity.screenHeight, STMainActivity.screenWidth);
                long maxWidth = Math.max(STMainActivity.screenHeight, STMainActivity.screenWidth);

                // Downsample on small screens, and for large textures on mid-size screens or low heap
                if (minWidth <= 600) {
                    // A sample size of 2 halves each dimension, so the bitmap holds a quarter of
                    // the pixels.
                    options.inSampleSize = 2;
                } else if (minWidth >= 960 && !(STMainActivity.maxHeapSize > 0 && STMainActivity.maxHeapSize < 96 * 1024)) {
                    options.inSampleSize = 1;
                } else if (fileName.contains("Background-") || fileName.contains("-PageThumbnails-") || fileName.contains("Menu-Tombs-Elements") || fileName.contains("Menu-Campaign-Elements") || fileName.contains("-CannonProjectile") || fileName.contains("Tablets")) {
                    options.inSampleSize = 2;
                }

                is.reset();

                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();

                if (STAppConfig.MEMORY_CHECK && options.inSampleSize > 1) {
                    D.error("*** Downsampling to " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }


                if (bitmap != null) {

                    // glGenTextures writes a single new name into index 0 of this buffer.
                    IntBuffer textureIDBuffer = IntBuffer.allocate(1);
                    textureIDBuffer.put(0, 0);
                    GLES20.glGenTextures(1, textureIDBuffer);
                    textureID = textureIDBuffer.get(0);

                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
                    G.currentTexture = textureID;


                    // Uploads mip level 0 in the bitmap's own pixel format.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                    // A mipmap minification filter needs the glGenerateMipmap call below, which
                    // must run after the upload; otherwise GL treats the texture as incomplete.
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, useMipmapping ? GLES20.GL_LINEAR_MIPMAP_NEAREST : GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    // The wrap value indexes TextureControllerImage.imageWraps, and the same mode
                    // is used for both S and T.
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, TextureControllerImage.imageWraps[wrap.getValue()]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, TextureControllerImage.imageWraps[wrap.getValue()]);

                    if (useMipmapping) {
                        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                    }

                    // GL keeps its own copy after texImage2D, so the bitmap's pixel memory can be
                    // released here.
                    bitmap.recycle();
                    System.gc();
                }
            } catch (Exception e) {
                D.error(e);
            }

            return textureID;
        }
        catch (Throwable e) {
            throw e;
        }
    }

    public TextureController() {
        init();
    }

    /**
     * Replaces the registry with an empty map, which drops any existing entries without deleting
     * their GL textures. Returns this so it can be chained.
     */
    public TextureController init() {
        textureSizeDivision = 1;
        minimumTextureSize = 1;
        textureImages = new NSMutableDictionary<String, TextureControllerImage>();
        return this;
    }

    /**
     * Deletes the GL name of every registered entry. The entries stay in the map and keep their
     * old textureID values.
     */
    public void dealloc() {

        for (String fileName : textureImages.keySet()) {
            TextureControllerImage textureControllerImage = textureImages.get(fileName);

            int textureID = textureControllerImage.textureID;

            IntBuffer textureIDBuffer = IntBuffer.allocate(1);
            textureIDBuffer.put(0, textureID);
            GLES20.glDeleteTextures(1, textureIDBuffer);
            textureID = textureIDBuffer.get(0);
        }
    }

    /**
     * Empties both structures without recycling the bitmaps; clearBitmapCache recycles them first.
     */
    public static void clearCache() {

        cachedBitmaps.clear();
        bitmapsInSizeOrder.clear();
    }

    /**
     * A name already cached is ignored, so the first bitmap stored for it is kept. Size is
     * getRowBytes() * getHeight(): a 256x256 ARGB_8888 bitmap has 1024 row bytes, giving 262144,
     * so it sorts ahead of a 128x128 one at 65536.
     */
    public static void addToCache(String fileName, Bitmap bitmap) {

        if (!cachedBitmaps.containsKey(fileName)) {
            cachedBitmaps.addObject(bitmap, fileName);
            bitmapsInSizeOrder.add(fileName);

            D.e("--Addedto cache: " + fileName);
            if (bitmapsInSizeOrder.size() > 1) {

                // Largest bitmaps first
                Collections.sort(bitmapsInSizeOrder, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        if (cachedBitmaps.get(o1).getRowBytes() * cachedBitmaps.get(o1).getHeight() > cachedBitmaps.get(o2).getRowBytes() * cachedBitmaps.get(o2).getHeight()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });
            }

            for (String fileNme : bitmapsInSizeOrder) {
                D.w("-------" + fileNme);
            }
        }
    }

    /**
     * Removes the name from both the map and the order list. The remaining order is logged even
     * when the name was not cached.
     */
    static public void removeFromCache(String fileName) {

        if (cachedBitmaps.containsKey(fileName)) {

            cachedBitmaps.remove(fileName);

            bitmapsInSizeOrder.remove(fileName);

            D.e("--Removed from cache: " + fileName);
        }

        for (String fileNme : bitmapsInSizeOrder) {
            D.w("-------" + fileNme);
        }
    }

    static public NSArray<String> getBitmapsFromCacheUntilSize(int maxSize) {

        NSArray<String> result = new NSArray<String>();

        int total = 0;
        // Walks from the small end of the largest-first list, adding byte sizes until the total
        // reaches maxSize.
        for (int i = bitmapsInSizeOrder.size() - 1; i > 0; i--) {

            total += cachedBitmaps.get(bitmapsInSizeOrder.get(i)).getRowBytes() * cachedBitmaps.get(bitmapsInSizeOrder.get(i)).getHeight();

            if (total >= maxSize) {
                break;
            }
        }

        return result;
    }

    /**
     * Only the first call for a path sets its wrap and mipmap settings; later calls reuse that
     * entry as it is. No texture is loaded here, since loading happens in load or bind. Each call
     * should be paired with releaseTexture.
     */
    public TextureControllerImage getTexture(String fileName, Texture.ImageWrap wrap, boolean mipmap) {
        TextureControllerImage textureControllerImage = textureImages.get(fileName);
        if (textureControllerImage == null) {
            textureControllerImage = new TextureControllerImage(fileName, wrap, mipmap);
            textureImages.setObject(textureControllerImage, fileName);
        }

        textureControllerImage.refCount += 1;
        return textureControllerImage;
    }

    static public void clearBitmapCache() {

        // Every cached bitmap is recycled, so any reference obtained from the cache earlier must
        // not be drawn after this.
        for (Bitmap bitmap : cachedBitmaps.values()) {
            bitmap.recycle();
        }
        clearCache();
        System.gc();
    }

    public void releaseTexture(TextureControllerImage textureControllerImage) {
        // Only the count changes; the GL texture stays until unloadNotUsed or freeNotUsedExcept
        // runs.
        textureControllerImage.refCount = M.MAX(textureControllerImage.refCount - 1, 0);
    }

    public void exchangeTextureImages() {
        // Applies the counts set by prepareLoad and prepareUnload. Unloads run before loads so
        // memory is freed first, and both load and unload reset the counts.
        for (TextureControllerImage textureControllerImage : textureImages.allValues()) {
            if (textureControllerImage.unloadCount > 0) {
                textureControllerImage.unload();
            }
        }

        for (TextureControllerImage textureControllerImage : textureImages.allValues()) {
            if (textureControllerImage.loadCount > 0) {
                textureControllerImage.load();
            }
        }
    }

    public void unloadNotUsed() {
        // Deletes the GL texture but keeps the entry, so a later bind reloads it from its file.
        for (TextureControllerImage textureControllerImage : textureImages.allValues()) {
            if (textureControllerImage.refCount <= 0) {
                textureControllerImage.unload();
            }
        }
    }

    // Matches images that currently hold a GL texture
    final static NSPredicate predicate1 = NSPredicate.predicateWithFormat(
            new PredicateFilter<TextureControllerImage>() {
                @Override
                public boolean check(TextureControllerImage textureControllerImage, Object context) {
                    return textureControllerImage.textureID != 0;
                }
            });

    public void unloadAndRememberTextureImages() {
        // Snapshots every entry that holds a texture, then unloads each one. The entries stay
        // registered, so loadRememberedTextureImages can restore the same set.
        rememberedTextureImages = textureImages.allValues().filteredArrayUsingPredicate(predicate1);
        if (rememberedTextureImages != null) {
            final NSArray<TextureControllerImage> rememberedImagesFinal = rememberedTextureImages;

            for (TextureControllerImage textureControllerImage : rememberedImagesFinal) {
                textureControllerImage.unload();
            }
        }
    }

    public void loadRememberedTextureImages() {
        // Reloads the snapshot and then clears it, so a second call does nothing until a new
        // snapshot is taken.
        if (rememberedTextureImages != null) {
            final NSArray<TextureControllerImage> rememberedImagesFinal = rememberedTextureImages;

            for (TextureControllerImage textureControllerImage : rememberedImagesFinal) {
                textureControllerImage.load();
            }
            rememberedTextureImages = null;
        }
    }

    /**
     * Unlike unloadNotUsed, this removes the entry as well as deleting its texture, and only when
     * refCount is exactly 0. Keys in exceptions are kept, and a null list exempts nothing.
     */
    public void freeNotUsedExcept(NSArray<String> exceptions) {

        NSMutableArray<String> keysToRemove = new NSMutableArray<String>();

        Collection<String> keys = textureImages.keySet();
        Iterator<String> itr = keys.iterator();
        while (itr.hasNext()) {
            String key = itr.next();

            if (!(exceptions != null && exceptions.containsObject(key))) {
                TextureControllerImage textureControllerImage = textureImages.get(key);

                if (textureControllerImage.refCount == 0) {
                    int textureID = textureControllerImage.textureID;
                    IntBuffer textureIDBuffer = IntBuffer.allocate(1);
                    textureIDBuffer.put(0, textureID);
                    GLES20.glDeleteTextures(1, textureIDBuffer);

                    keysToRemove.addObject(key);
                }
            }
        }

        // Keys are gathered first and removed after the loop so the key set is not changed while
        // it is being iterated.
        textureImages.removeObjectsForKeys(keysToRemove);
    }

    public void reset() {
        // Empties the registry without deleting any GL texture names.
        textureImages.clear();
    }
}
