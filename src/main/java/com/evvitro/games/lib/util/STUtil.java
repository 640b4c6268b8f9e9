/*
 * Shuffles float and object arrays in place by Fisher-Yates, swapping each slot from the end with
 * one drawn at or before it from M.rnd.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.M;

/**
 * Array helpers: in-place Fisher-Yates shuffles drawing from M.rnd.
 */
public class STUtil {

    public static void shuffleArray(float[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            // The bound i + 1 lets j equal i, so every order stays equally likely.
            int j = M.rnd.nextInt(i + 1);
            float t = array[i];
            array[i] = array[j];
            array[j] = t;
        }
    }

    public static <T> void shuffleArray(T[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            int j = M.rnd.nextInt(i + 1);
            T t = array[i];
            array[i] = array[j];
            array[j] = t;
        }
    }
}
