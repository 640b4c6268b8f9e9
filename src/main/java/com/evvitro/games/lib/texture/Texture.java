/*
 * Loads a texture description from a binary resource and wraps its vertex data in a VertexArray.
 * One cursor reads, in fixed order, texture images, a vertex mode with four flags, raw vertex data
 * and frame groups. Images are registered by name as they are parsed, and each frame group
 * receives this Texture and the frame class picked by the vertex mode. Later calls prepare, load
 * and unload the images, and save or restore a frame as a group index followed by a frame index.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;

import java.util.Locale;

public class Texture {
    public NSMutableArray<TextureImage> textureImages;
    public NSMutableDictionary<String, TextureImage> textureImagesByName;
    public NSMutableArray<FrameGroup> frameGroups;
    public VertexArray vertexArray;
    public enum VertexMode {
        vmTriangleFan,
        vmTriangleStrip,
        vmCount;



        /**
         * The ordinal is the stored encoding, so reordering the constants changes what existing
         * data means.
         */
        public int getValue() {
            return ordinal();
        }


        /**
         * Returns null for any index outside the declared constants, including negative values.
         */
        public static VertexMode getItem(int index) {
            VertexMode[] items = values();
            return index >= 0 && index < items.length ? items[index] : null;
        }

        public static VertexMode getFromData(NSData data, IntRef pos) {
            return getItem(data.getByte(pos));
        }
    }
    public enum ImageWrap {
        iwClampToEdge,
        iwRepeat,
        iwMirroredRepeat,
        iwCount;

        public int getValue() {
            return ordinal();
        }


        public static ImageWrap getItem(int index) {
            ImageWrap[] items = values();
            return index >= 0 && index < items.length ? items[index] : null;
        }

        public static ImageWrap getFromData(NSData data, IntRef pos) {
            return getItem(data.getByte(pos));
        }
    }
    public enum FrameGroupType {
        fgtManual,
        fgtRandom,
        fgtAnimation,
        fgtAnimationRandomStart,
        fgtAnimationOnce;



        public int getValue() {
            return ordinal();
        }


        public static FrameGroupType getItem(int index) {
            FrameGroupType[] items = values();
            return index >= 0 && index < items.length ? items[index] : null;
        }

        public static FrameGroupType getFromData(NSData data, IntRef pos) {
            return getItem(data.getByte(pos));
        }
    }
    public float[] vertexData;
    /**
     * Four flags read right after the vertex mode, in this declared order.
     */
    boolean frameRadiuses;
    boolean frameRealRadiuses;
    boolean frameAreas;
    boolean frameRealAreas;

    public Texture initFromFile(String fileName) {
        String dirFileName = String.format(Locale.US, "%s/%s", "GameResources", fileName);
        String path = NSBundle.mainBundle().pathForResource(dirFileName, null);
        NSData data = new NSData(path);

        IntRef pos = new IntRef(0);
        String pathCharStr = data.getStringAtIndex(pos);
        // No separator follows GameResources, so the stored string must supply it: "/Level1" gives
        // "GameResources/Level1/".
        String dirName = String.format(Locale.US, "%s%s/", "GameResources", pathCharStr);
        return initFromData(data, pos, dirName);
    }

    public Texture initFromData(final NSData data, IntRef pos, final String path) {
        textureImagesByName = new NSMutableDictionary<String, TextureImage>();
        // Each image enters textureImagesByName as soon as it is parsed, so the dictionary is
        // complete once the array is.
        textureImages = new NSMutableArray<TextureImage>(data, pos, new ExtendedRunnable<TextureImage>() {
            @Override
            public TextureImage callback(IntRef pos) {
                TextureImage image = new TextureImage(data, pos, path);
                textureImagesByName.setValue(image, image.name);
                return image;
            }
        });

        Class[] frameClasses = {
                TriangleFanFrame.class,
                TriangleStripFrame.class,
        };
        VertexMode vertexMode = VertexMode.getFromData(data, pos);
        frameRadiuses = data.getBoolean(pos);
        frameRealRadiuses = data.getBoolean(pos);
        frameAreas = data.getBoolean(pos);
        frameRealAreas = data.getBoolean(pos);

        // Only vmTriangleFan and vmTriangleStrip map to a frame class. vmCount indexes past this
        // array, and an unknown byte yields a null mode.
        final Class frameClass = frameClasses[vertexMode.getValue()];
        int size = data.getInt(pos);
        // size counts bytes at four per float, so 64 bytes give 16 floats.
        vertexData = new float[size / 4];
        data.getBytes(vertexData, pos);
        frameGroups = new NSMutableArray<FrameGroup>(data, pos, new ExtendedRunnable<FrameGroup>(this) {
            @Override
            public FrameGroup callback(IntRef pos) {
                return new FrameGroup(data, pos, (Texture) this.ref, frameClass);
            }
        });
        // Built last, from the same vertexData and byte size read above.
        vertexArray = new VertexArray(vertexData, size, GLUtil.texture2DVertexAttributes.length, GLUtil.texture2DVertexAttributes, false);
        return this;
    }


    public void addTextureImageFileNames(NSMutableArray<String> fileNames) {
        for (TextureImage ti : textureImages) {
            if (!fileNames.containsObject(ti.fileName)) {
                fileNames.addObject(ti.fileName);
            }
        }
    }

    public void prepareLoadTextureImages() {
        for (TextureImage ti : textureImages) {
            ti.prepareLoad();
        }
    }

    public void prepareUnloadTextureImages() {
        for (TextureImage ti : textureImages) {
            ti.prepareUnload();
        }
    }

    public void loadTextureImagesStaticOnly(boolean staticOnly) {
        // First load the images that appear in the size-ordered bitmap list
        for (TextureImage ti : textureImages) {
            if (staticOnly && !ti.isStatic) {
                continue;
            }
            if (TextureController.bitmapsInSizeOrder.contains(ti.fileName)) {
                ti.load();
            }
        }
        // The second pass skips file names containing "Splash.png", so a splash image loads only
        // through the size-ordered list. Images that pass both filters get load called twice.
        for (TextureImage ti : textureImages) {
            if (ti.fileName.contains("Splash.png")) {
                continue;
            }
            if (staticOnly && !ti.isStatic) {
                continue;
            }
            ti.load();
        }
    }


    public void unloadTextureImagesStaticOnly(boolean staticOnly) {
        for (TextureImage ti : textureImages) {
            if (staticOnly && !ti.isStatic) {
                continue;
            }
            ti.unload();
        }
    }

    /**
     * Non-static images with a negative loadCount are unloaded before the controller frees unused
     * bitmaps, and only then are those with a positive loadCount loaded. Static images and a
     * loadCount of 0 are left alone.
     */
    public void exchangeTextureImages() {
        for (TextureImage ti : textureImages) {
            if (!ti.isStatic && (ti.loadCount < 0)) {
                ti.unload();
            }
        }
        TextureController.sharedTextureController().freeNotUsedExcept(null);
        for (TextureImage ti : textureImages) {
            if (!ti.isStatic && (ti.loadCount > 0)) {
                ti.load();
            }
        }
    }


    public void bindVertexArray() {
        vertexArray.bindArray();
    }

    /**
     * Reads a group index and then a frame index. When the group is null the second index is not
     * read, which matches saveFrame writing a single -1 for a null frame.
     */
    public Frame loadFrameFromData(NSData data, IntRef pos) {
        FrameGroup frameGroup = frameGroups.objectAtIndexFromData(data, pos);
        if (frameGroup != null) {
            Frame frame = frameGroup.frames.objectAtIndexFromData(data, pos);
            return frame;
        } else {
            return null;
        }
    }

    /**
     * Writes the group's index followed by the frame's index within that group, or one int -1 when
     * frame is null.
     */
    public void saveFrame(Frame frame, NSMutableData data) {
        if (frame != null) {
            frameGroups.indexOfObjectToData(frame.frameGroup, data);
            frame.frameGroup.frames.indexOfObjectToData(frame, data);
        } else {
            data.appendInt(-1);
        }
    }


    public void dealloc() {
    }
}
