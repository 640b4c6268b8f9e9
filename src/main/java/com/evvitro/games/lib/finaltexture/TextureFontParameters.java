/*
 * Carries the frame group name, offset and left and right margins that FinalTexture passes to
 * TextureFont; the init method fills them and returns this.
 */
package com.evvitro.games.lib.finaltexture;

public class TextureFontParameters {
    public String frameGroupName;
    public int offset;
    public int leftMargin;
    public int rightMargin;

    public TextureFontParameters initWithFrameGroupName(String frameGroupName, int offset, int leftMargin, int rightMargin) {
        this.frameGroupName = frameGroupName;
        this.offset = offset;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        return this;
    }
}
