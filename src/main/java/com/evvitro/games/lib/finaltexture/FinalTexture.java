/*
 * Loads a packed texture resource from GameResources and decodes it strictly in sequence through
 * one shared read cursor, rpos. The order is: a path prefix string, the texture, and a
 * name-to-frame-group dictionary; then, optionally, frame-group bundles, emitters and emitter
 * bundles. Each optional section is read only when its names array is non-null. Because every read
 * advances the same cursor, the non-null pattern of the arguments must match the data layout, or
 * later sections start reading at the wrong offset. After decoding, each names array picks entries
 * out of the matching dictionary, in the caller's order.
 */
package com.evvitro.games.lib.finaltexture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.texture.TextureFont;

import java.util.Locale;

public class FinalTexture {
    /**
     * The *List fields hold everything decoded from the file, while the same-named plural fields
     * further down hold only the entries the caller asked for by name.
     */
    public NSArray<EmitterBundle> emitterBundleList;
    public NSArray<Emitter> emitterList;
    public NSDictionary<String, EmitterBundle> emitterBundlesByName;
    public NSDictionary<String, Emitter> emittersByName;
    public NSArray<FrameGroupBundle> frameGroupBundleList;
    public NSDictionary<String, FrameGroupBundle> frameGroupBundlesByName;
    public NSDictionary<String, FrameGroup> frameGroupsByName;

    public NSArray<TextureFont> fonts;
    public NSArray<FrameGroup> frameGroups;
    public NSArray<FrameGroupBundle> frameGroupBundles;
    public NSArray<Emitter> emitters;
    public NSArray<EmitterBundle> emitterBundles;
    public Texture texture;

    public FinalTexture initWithFileName(String texturePackName, NSArray<String> frameGroupNames, NSArray<String> bundleNames, NSArray<String> emitterNames, NSArray<String> emitterBundleNames, NSArray<TextureFontParameters> fastParameters) {
        // Resolves "GameResources/<texturePackName>" through the main bundle with no type, for
        // example "ui.pack" becomes "GameResources/ui.pack".
        String path = NSBundle.mainBundle().pathForResource(String.format(Locale.US, "%s/%s", "GameResources", texturePackName), null);
        final NSData data = new NSData(path);
        IntRef rpos = new IntRef(0);

        // The prefix must be read first because it precedes the texture data. It is appended to
        // "GameResources" with no separator before it and a trailing slash after it.
        String texturePrefix = data.getStringAtIndex(rpos);

        texture = new Texture().initFromData(data, rpos, String.format(Locale.US, "%s%s/", "GameResources", texturePrefix));

        // Frame groups are resolved through texture.frameGroups, so the texture must already be
        // decoded; the same data and cursor are passed on so the dictionary entries are consumed
        // in place.
        frameGroupsByName = new NSMutableDictionary<>(data, rpos, new ExtendedRunnable<FrameGroup>() {
            @Override
            public FrameGroup callback(IntRef rpos) {
                return texture.frameGroups.objectAtIndexFromData(data, rpos);
            }
        });
        if (frameGroupNames != null) {
            int count = frameGroupNames.count();
            frameGroups = new NSMutableArray<>(count);
            for (String frameGroupName : frameGroupNames) {
                frameGroups.addObject(frameGroupsByName.get(frameGroupName));
            }

            // Fonts are built only when frameGroupNames is also non-null. They look up frame
            // groups by name in frameGroupsByName, not in the selected frameGroups list.
            if (fastParameters != null) {
                int fontCount = fastParameters.count();
                fonts = new NSMutableArray<>(fontCount);

                for (int i = 0; i < fastParameters.count(); i++) {
                    TextureFontParameters textureFastParameters = fastParameters.get(i);
                    fonts.addObject(new TextureFont(frameGroupsByName.get(textureFastParameters.frameGroupName), textureFastParameters.offset, textureFastParameters.leftMargin, textureFastParameters.rightMargin));
                }
            }
        }

        if (bundleNames != null) {
            frameGroupBundleList = new NSMutableArray<>(data, rpos, new ExtendedRunnable<FrameGroupBundle>() {
                @Override
                public FrameGroupBundle callback(IntRef rpos) {
                    return new FrameGroupBundle(data, rpos, texture);
                }
            });
            // The dictionary is read after the bundle list because each value is resolved through
            // frameGroupBundleList.
            frameGroupBundlesByName = new NSMutableDictionary<>(data, rpos, new ExtendedRunnable<FrameGroupBundle>() {
                @Override
                public FrameGroupBundle callback(IntRef rpos) {
                    return frameGroupBundleList.objectAtIndexFromData(data, rpos);
                }
            });
            int bundleCount = bundleNames.count();
            frameGroupBundles = new NSMutableArray<>(bundleCount);

            // Lookup results are added as returned, in the same order as bundleNames.
            for (String bundleName : bundleNames) {
                frameGroupBundles.addObject(frameGroupBundlesByName.get(bundleName));
            }
        }

        if (emitterNames != null) {
            // Emitters are built against the texture decoded above; emitterList is filled only in
            // this branch.
            emitterList = new NSMutableArray<>(data, rpos, new ExtendedRunnable<Emitter>() {
                @Override
                public Emitter callback(IntRef rpos) {
                    return new Emitter().initFromData(data, rpos, texture);
                }
            });

            emittersByName = new NSMutableDictionary<>(data, rpos, new ExtendedRunnable<Emitter>() {
                @Override
                public Emitter callback(IntRef rpos) {
                    return emitterList.objectAtIndexFromData(data, rpos);
                }
            });
            int emitterCount = emitterNames.count();

            emitters = new NSMutableArray<>(emitterCount);
            for (String emitterName : emitterNames) {
                emitters.addObject(emittersByName.get(emitterName));
            }
        }

        if (emitterBundleNames != null) {
            // Emitter bundles are decoded against emitterList, which is filled only when
            // emitterNames was non-null.
            emitterBundleList = new NSMutableArray<>(data, rpos, new ExtendedRunnable<EmitterBundle>() {
                @Override
                public EmitterBundle callback(IntRef rpos) {
                    return new EmitterBundle().initFromData(data, rpos, emitterList);
                }
            });

            emitterBundlesByName = new NSMutableDictionary<>(data, rpos, new ExtendedRunnable<EmitterBundle>() {
                @Override
                public EmitterBundle callback(IntRef rpos) {
                    return emitterBundleList.objectAtIndexFromData(data, rpos);
                }
            });
            int emitterBundleCount = emitterBundleNames.count();
            emitterBundles = new NSMutableArray<>(emitterBundleCount);
            for (String emitterBundleName : emitterBundleNames) {
                emitterBundles.addObject(emitterBundlesByName.get(emitterBundleName));
            }
        }


        return this;
    }
}
