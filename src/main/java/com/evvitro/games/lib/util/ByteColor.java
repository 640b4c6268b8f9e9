package com.evvitro.games.lib.util;

/**
 * A color with one byte per channel. Fields and constructor follow the declaration order of
 * FloatColor's fields (alpha, blue, green, red); see Util.ByteColorMake.
 */
public class ByteColor {
    public byte alpha;
    public byte blue;
    public byte green;
    public byte red;

    /**
     * Arguments go in field order, alpha first and red last, not red-green-blue-alpha.
     */
    public ByteColor(byte alpha, byte blue, byte green, byte red) {
        this.alpha = alpha;
        this.blue = blue;
        this.green = green;
        this.red = red;
    }
}
