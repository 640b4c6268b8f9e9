/*
 * Holds global game state in static fields: screen and design sizes, texture and font handles, and
 * tables of precomputed random values. init fills 1024 evenly spaced floats in [0, 1), 1024
 * absolute values of random ints and 1024 unit directions around the circle, then shuffles the
 * float and direction tables. The getNext methods cycle through each table with its own cursor.
 * init must run before those getters, because until then the direction table holds nulls and the
 * float table holds zeros.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.texture.TextureFont;
import com.evvitro.games.lib.util.STUtil;

import java.util.Map;

public class G {

    public static TextureFont scoreFont = null;

    public static final long MtoN = 100000L;
    public static final long MtoS = 100000000L;
    public static final String resourceFolder = "GameResources";
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float designedWidth = 2048;
    public static float designedHeight = 1536;
    public static float dwr = 1;
    public static float fps = 60f;
    public static Map<String, FrameGroup> itemsByName;

    public static boolean init() {
        // The angle step is 2π / 1024, about 0.00614 radians. Entry i points at angle -i times
        // that step, so i = 256 gives about (0, -1).
        final float spaceBetweenRandomValue = 6.28318530718f / NUMBER_OF_RANDOM_NUMBER;
        for (int i = 0; i < NUMBER_OF_RANDOM_NUMBER; i++) {
            // Entry i is i / 1024, so i = 512 gives 0.5 and the largest value is 1023 / 1024.
            randomFloatValues[i] = (float) (i * 1) / (NUMBER_OF_RANDOM_NUMBER);
            randomIntValues[i] = M.abs(M.rnd.nextInt());
            randomDirection2D[i] = new STVector2(M.cosf(-i * spaceBetweenRandomValue), M.sinf(-i * spaceBetweenRandomValue));
        }
        // Only the float and direction tables are shuffled. The int table keeps its generation
        // order, whose values already come from the shared Random.
        STUtil.shuffleArray(randomFloatValues);
        STUtil.shuffleArray(randomFloatValues);
        STUtil.shuffleArray(randomFloatValues);
        STUtil.shuffleArray(randomFloatValues);
        STUtil.shuffleArray(randomFloatValues);
        STUtil.shuffleArray(randomDirection2D);
        STUtil.shuffleArray(randomDirection2D);
        STUtil.shuffleArray(randomDirection2D);
        STUtil.shuffleArray(randomDirection2D);
        STUtil.shuffleArray(randomDirection2D);
        return true;
    }

    public static STVector2 admobBannerSize = new STVector2();

    // Different Game Variable
    public static int NUMBER_OF_RANDOM_NUMBER = 1024;
    /**
     * These arrays are sized when the class loads, so NUMBER_OF_RANDOM_NUMBER must not change
     * afterwards, or the wrap checks below stop matching the array lengths.
     */
    public static float[] randomFloatValues = new float[NUMBER_OF_RANDOM_NUMBER];
    public static int[] randomIntValues = new int[NUMBER_OF_RANDOM_NUMBER];
    public static STVector2[] randomDirection2D = new STVector2[NUMBER_OF_RANDOM_NUMBER];

    public static Texture texture = null;
    public static int currentTexture = -1;
    public static double MtoNd = 100000.0;
    public static int nextRandomFloatValue = 0;
    public static int nextRandomIntValue = 0;
    public static int nextRandomDir = 0;

    /**
     * The cursor is reset to 0 once it reaches 1023 and is then pre-incremented, so the returned
     * indices run from 1 to 1023 and index 0 is never returned. For example, cursor 1022 returns
     * entry 1023, and the next call resets and returns entry 1.
     */
    public static float getNextRandomFloat() {
        if (nextRandomFloatValue >= NUMBER_OF_RANDOM_NUMBER - 1) {
            nextRandomFloatValue = 0;
        }
        return randomFloatValues[++nextRandomFloatValue];
    }

    public static int getNextRandomInt() {
        if (nextRandomIntValue >= NUMBER_OF_RANDOM_NUMBER - 1) {
            nextRandomIntValue = 0;
        }
        return randomIntValues[++nextRandomIntValue];
    }

    /**
     * Uses the same wrap as getNextRandomFloat. It returns the table's own STVector2, so a caller
     * that changes it changes every later draw of that entry.
     */
    public static STVector2 getNextRandomDirection() {
        if (nextRandomDir >= NUMBER_OF_RANDOM_NUMBER - 1) {
            nextRandomDir = 0;
        }
        return randomDirection2D[++nextRandomDir];
    }
}
