/*
 * Static helpers that give C-style names such as sinf, fabsf, fmodf, MIN and MAX to
 * java.lang.Math. They narrow double results to float, and the class also offers a shared Random,
 * lerp, and sign and truncation helpers.
 */
package com.evvitro.games.engine.core;

import java.util.Random;

public class M {

    public final static float M_PI = 3.1415926535897931f;
    public final static float M_PI_2 = 1.5707963267948966f;
    public final static float M_PI_4 = 0.7853981633974483f;
    public final static float PI = 3.1415926535897931f;
    /**
     * PI2 and M_PI_M_2 are both 2π, and PI05 equals M_PI_2.
     */
    public final static float PI2 = 6.28318530718f;
    public final static float PI05 = 1.5707963267948966f;
    public final static float M_PI_M_2 = 6.28318530718f;

    public final static float sinf(float a) {
        return (float) Math.sin(a);
    }

    public final static float sinf(double a) {
        return (float) Math.sin(a);
    }

    public final static float cosf(float a) {
        return (float) Math.cos(a);
    }

    public final static float cosf(double a) {
        return (float) Math.cos(a);
    }

    public final static float fabsf(float a) {
        return Math.abs(a);
    }

    public final static float fabsf(double a) {
        return (float) Math.abs(a);
    }

    public final static double fabs(double a) {
        return Math.abs(a);
    }

    /**
     * Math.abs(Integer.MIN_VALUE) overflows and returns Integer.MIN_VALUE, so this result can
     * still be negative.
     */
    public final static int abs(int a) {
        return Math.abs(a);
    }

    public final static float sqrtf(float a) {
        return (float) Math.sqrt(a);
    }

    /**
     * Math.round rounds halves toward positive infinity, so roundf(2.5f) is 3 and roundf(-2.5f) is
     * -2.
     */
    public static float roundf(float x) {
        return Math.round(x);
    }

    public static float roundf(double x) {
        return (float) Math.round(x);
    }

    public static double round(double x) {
        return Math.round(x);
    }

    public static float MIN(float a, float b) {
        return Math.min(a, b);
    }

    public static double MIN(double a, double b) {
        return Math.min(a, b);
    }

    public static float MAX(float a, float b) {
        return Math.max(a, b);
    }

    public static double MAX(double a, double b) {
        return Math.max(a, b);
    }

    public static int MIN(int a, int b) {
        return Math.min(a, b);
    }

    public static int MAX(int a, int b) {
        return Math.max(a, b);
    }

    public static long MIN(long a, long b) {
        return Math.min(a, b);
    }

    public static long MAX(long a, long b) {
        return Math.max(a, b);
    }


    /**
     * Math.hypot works in double and avoids overflow in the intermediate squares before the result
     * is narrowed to float.
     */
    public final static float hypot(float a, float b) {
        return (float) Math.hypot(a, b);
    }

    public final static float hypotf(float a, float b) {
        return (float) Math.hypot(a, b);
    }

    public final static float floorf(float a) {
        return (float) Math.floor(a);
    }

    public final static double floor(double a) {
        return Math.floor(a);
    }

    public final static float ceilf(float a) {
        return (float) Math.ceil(a);
    }

    public final static double ceil(double a) {
        return Math.ceil(a);
    }

    public final static long lroundf(float a) {
        return (long) Math.round(a);
    }


    public final static float tanf(float a) {
        return (float) Math.tan(a);
    }

    public final static float atanf(float a) {
        return (float) Math.atan(a);
    }

    public final static float atan2f(float a, float b) {
        return (float) Math.atan2(a, b);
    }

    public final static double atan2(double a, double b) {
        return Math.atan2(a, b);
    }

    public final static float powf(float a, float b) {
        return (float) Math.pow(a, b);
    }

    public final static float acosf(float a) {
        return (float) Math.acos(a);
    }

    public final static float acosf(double a) {
        return (float) Math.acos(a);
    }

    public final static float expf(float a) {
        return (float) Math.exp(a);
    }

    public final static float expf(double a) {
        return (float) Math.exp(a);
    }


    /**
     * Java's % keeps the sign of the dividend, so fmod(-7, 3) is -1.0, and a zero divisor gives
     * NaN.
     */
    public final static double fmod(double a, double b) {
        return a % b;
    }

    public final static float fmodf(double a, double b) {
        return (float) (a % b);
    }

    public final static float fmodf(float a, float b) {
        return a % b;
    }

    /**
     * A single shared generator with no fixed seed; G.init draws its random int table from it.
     */
    public static Random rnd = new Random();

    /**
     * p is not clamped, so lerp(10, 20, 1.5f) extrapolates to 25.
     */
    public static float lerp(float a, float b, float p) {
        return a + (b - a) * p;
    }

    /**
     * NaN fails both comparisons and so gives 0.
     */
    public static int sign(float value) {
        return (value > 0) ? 1 : ((value < 0) ? -1 : 0);
    }

    public static int sign(int v) {
        return (v > 0 ? 1 : 0) - (v < 0 ? 1 : 0);
    }

    public static int signf(float a) {
        return ((a > 0) ? 1 : 0) - ((a < 0) ? 1 : 0);
    }

    /**
     * The cast truncates toward zero, so trunc(-2.7) is -2. Out-of-range values saturate at the
     * int limits, and NaN becomes 0.
     */
    public static int trunc(double value) {
        return (int) value;
    }

    public static int trunc(float value) {
        return (int) value;
    }

    /**
     * The result passes through int, so truncf(3e10) gives 2147483647 as a float, about
     * 2.1474836E9.
     */
    public static float truncf(double value) {
        return (int) value;
    }

    public static float truncf(float value) {
        return (int) value;
    }
}
