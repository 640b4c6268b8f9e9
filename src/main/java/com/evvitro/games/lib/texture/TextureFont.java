/*
 * Bitmap font that maps character codes 0 to 255 to frames and widths, measures strings with word
 * wrapping, and draws them glyph by glyph through 2D matrices bound with GLUtil. textExtents and
 * the wrapping path of drawTintedText use the same line-breaking scan. Text wraps at the last
 * space or newline before a line would exceed the width, {digit} sequences are tint commands of
 * zero width, and each newline adds paragraphSpace. textScale builds on textExtents to fit text
 * into a box. Scratch points and matrices are static, so every font shares them, and the point
 * returned by drawText is reused from call to call.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class TextureFont {

    private static GLKMatrix4 bindM = new GLKMatrix4();
    /**
     * opM receives baseM translated to the text origin in both drawTintedText paths and is then
     * scaled and advanced in place, so every such call on any font overwrites it.
     */
    private static GLKMatrix4 opM = new GLKMatrix4();

    /**
     * Indexed by character code; slots the constructor does not fill stay null with width 0, and
     * drawing such a character reaches a null frame.
     */
    public Frame[] frames;
    /**
     * Glyph advance in unscaled units: the frame width minus both side margins.
     */
    public int[] charWidths;
    public int charHeight;
    /**
     * Extra space, half of charHeight, added after every newline on top of the normal line height.
     */
    public int paragraphSpace;
    /**
     * Average of the two side margins; every drawing origin is moved left by margin*scale.
     */
    public int margin;
    /**
     * Used by the drawTintedText overloads that take no TintArray; a {digit} command indexes into
     * it.
     */
    public TintArray tints;
    
    /**
     * Frame i of the group becomes the glyph for code startChar+i, so startChar plus the frame
     * count must not exceed 256. The group needs at least one frame, because charHeight is read
     * from the frame at startChar. Example: a frame 20 wide with margins 2 and 4 gives a width of
     * 14 and a margin of 3.
     */
    public TextureFont(FrameGroup _frameGroup, int startChar, int charMarginLeft, int charMarginRight) 
    {
    	frames = new Frame[256];
    	charWidths = new int[256];
        
        for (int i = 0; i < 256; ++i)
        {
            frames[i] = null;
            charWidths[i] = 0;
        }
        
        for (int i = 0; i < _frameGroup.frames.count(); ++i)
        {
            frames[startChar + i] = _frameGroup.frames.get(i);
            charWidths[startChar + i] = (int)(frames[startChar + i].rect.size.width) - charMarginLeft - charMarginRight;
        }
        
        charHeight = (int)frames[startChar].rect.size.height;
        
        paragraphSpace = charHeight/2;
        margin = (charMarginLeft+charMarginRight)/2;
    }
    
    /**
     * Unscaled width and height of one character, multiplied by scale, with no margin or alignment
     * applied.
     */
    public FloatPoint charExtents(char theChar, float scale) 
    {
        return P.FloatPointMake_P_N(charWidths[theChar]*scale, charHeight*scale);
    }
    
    static FloatPoint textScale_tmp1FP = new FloatPoint();
    /**
     * Writes into result, and returns it, the width of the widest wrapped line and the total
     * height of all lines plus paragraph spaces, both multiplied by scale. width is in scaled
     * units and is divided by scale, so wrapping happens in glyph units; a width of 0 or less
     * never wraps. Example with every glyph 10 wide, "ab cd", width 35, scale 1: "ab " reaches 30
     * and "c" would make 40, so the line rewinds to the space and measures 20. "cd" then forms a
     * second line of 20, giving 20 wide by two line heights.
     */
    public FloatPoint textExtents(FloatPoint result, String theString, float scale, float width) 
    {
        
        FloatPoint boundsFP = result.set(0.0f, 0.0f);
        if (theString == null || theString.length() == 0) {
            return boundsFP;
        }

        try
        {
        
        	char[] cstringBuffer = theString.toCharArray();
            
            int stringLength = theString.length();
            
            float maxW = width/scale;
            
            int startPos = 0;
            char lastChar = '\0';
            int extentX = 0;
            
            while (startPos < stringLength) 
            {
                int i = startPos;
                int lastPossibleBreak = i;
                int lineExtent = 0;
                while (true) 
                {
        
                    // check for font command
                    if (i < stringLength) 
                    {
                        // handle tint commands
                        if ((i < stringLength-2) &&
                            (cstringBuffer[i] == '{') &&
                            (Util.inRange(cstringBuffer[i+1],'0','9')) &&
                            (cstringBuffer[i+2] == '}'))
                        {
                            // Skips all three characters of a {digit} tint command without adding
                            // width or marking a break.
                            i += 3;
                            continue;
                        }
        
                        char curChar = cstringBuffer[i];
                        if (
                            ((curChar == ' ') || (curChar == '\n')) &&
                            (lastChar != ' ') // check to avoid space than space
                            ) 
                        {
                            // Records the first space of a run, or a newline, as the break,
                            // together with the width before it; that width becomes the line width
                            // if the line rewinds here.
                            lastPossibleBreak = i;
                            extentX = lineExtent;
                        }
        
                        // The loop stops at a newline or when the next glyph would overflow maxW.
                        // A glyph wider than maxW is still taken when the line is empty, so i
                        // always advances past startPos.
                        if (
                            (curChar != '\n') &&
                            !((maxW > 0) && (lineExtent > 0) && ((lineExtent + charWidths[curChar]) > maxW))
                            ) 
                        {
                            // add to string extent
                            lineExtent += charWidths[curChar];
                            lastChar = curChar;
                            ++i;
                            continue;
                        }
                    }
        
                    // end of line: step back to the last possible break unless there is none or the string ended
                    if (
                        (lastPossibleBreak != startPos) &&
                        (i != stringLength)
                        ) 
                    {
                        // The words after the break are measured again on the next line, and
                        // extentX already holds the width up to the break.
                        i = lastPossibleBreak;
                    }
                    else
                    {
                        // No usable break, or the text ended: the line width is everything
                        // scanned, including an oversized glyph taken on an empty line.
                        extentX = lineExtent;
                    }
        
                    boundsFP.x = M.MAX(boundsFP.x, extentX);
        
                    boundsFP.y += charHeight;
        
                    // scan for paragraph return
                    if ((i < stringLength) && (cstringBuffer[i] == '\n')) 
                    {
                        // advance past paragraph return
                        startPos = i+1;
        
                        // add in paragraph space
                        boundsFP.y += paragraphSpace;
                        break;
                    }
        
                    // lose white space at end of line
                    while (i < stringLength && cstringBuffer[i] == ' ') ++i;
                    startPos = i;
                    break;
                }
            }
        
            // multiply extent by scale
            boundsFP.x *= scale;
            boundsFP.y *= scale;
        }
        catch (Exception exc)
        {
            // Any exception is passed to D.error, and the bounds gathered so far are returned,
            // possibly not yet multiplied by scale.
            D.error(exc);
        }
    	
        return boundsFP;
        
    }

    /**
     * Measures at scale 1, so width is the wrap width in glyph units. Returns the largest scale at
     * which the block fits bounds, clamped to scaleRange.x as minimum and scaleRange.y as maximum
     * where each is positive. Example: bounds 200 by 40 and extents 100 by 10 give scaleX 2,
     * scaleY 4 and a minimum of 2; a range of 0.5 to 1.5 clamps this to 1.5. The measurement goes
     * into the shared static textScale_tmp1FP.
     */
    public float textScale(String theString, FloatPoint bounds, FloatPoint scaleRange, float width) 
    {
        
    	FloatPoint extents = this.textExtents(textScale_tmp1FP, theString, 1.0f, width);
        
        // let any string fit if height is 0
        if (extents.y == 0.0f) {
            return 1.0f;
        }
        
    	float scaleX = bounds.x/extents.x;
        float scaleY = bounds.y/extents.y;
        
        float scale = M.MIN(scaleX, scaleY);
        
        if (scaleRange.x > 0 && scale < scaleRange.x) 
        {
            scale = scaleRange.x;
        }
        else if (scaleRange.y > 0 && scale > scaleRange.y) 
        {
            scale = scaleRange.y;
        }
        
        return scale;
    }
    
    /**
     * Draws the glyph with whatever matrix is currently bound and returns its unscaled size; no
     * origin is moved.
     */
    public FloatPoint drawChar(char theChar)
    {
        // draw char
        frames[theChar].draw();
        return P.FloatPointMake_P_N((float)charWidths[theChar], (float)charHeight);
    }

    static FloatPoint drawChar_tmp1FP = new FloatPoint();
    /**
     * Draws one glyph anchored at position. The anchor moves left by margin*scale, then left by
     * the full or half scaled width for right or center alignment, and y is reduced by the full or
     * half scaled height for bottom or center alignment. Example: width 14, margin 3, scale 2,
     * centered: x drops by 6 and then by 14. The scaled size is written to result.
     */
    public FloatPoint drawChar(FloatPoint result, char theChar, FloatPoint position, float scale, Util.HorzAlignment horzAlignment, Util.VertAlignment vertAlignment, GLKMatrix4 baseM)
    {
        
    	// Works on the static drawChar_tmp1FP, so position itself is left unchanged.
    	FloatPoint curPos = position.cpy(drawChar_tmp1FP);

        if (scale <= 0) 
        {
            return result.set(0,0);
        }
        
        curPos.x -= (margin*scale);
        
        if (horzAlignment == Util.HorzAlignment.haCenter) {
            curPos.x -= (charWidths[theChar]*0.5f*scale);
        }
        else if (horzAlignment == Util.HorzAlignment.haRight) {
            curPos.x -= (charWidths[theChar]*scale);
        }
        
        if (vertAlignment == Util.VertAlignment.vaCenter) {
            curPos.y -= (charHeight*0.5f*scale);
        }
        else if (vertAlignment == Util.VertAlignment.vaBottom) {
            curPos.y -= (charHeight*scale);
        }
        
        // The bound matrix carries both the anchor and the scale, so the frame draws in its own
        // unscaled units.
        GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(P.M4_bind1, baseM, curPos),scale));

        // draw char
        frames[theChar].draw();
        return result.set(charWidths[theChar]*scale, charHeight*scale);
        
    }

    static FloatPoint tmp1FP = new FloatPoint();
    /**
     * Untinted, full alpha; the returned point is the static tmp1FP, which the next drawText call
     * on any font overwrites.
     */
    public FloatPoint drawText(String theString, FloatPoint position, float scale, Util.HorzAlignment horzAlignment, Util.VertAlignment vertAlignment, float width, GLKMatrix4 baseM) 
    {
        return this.drawTintedText(tmp1FP, theString, position, scale, horzAlignment, vertAlignment, width, null, 1.0f, baseM);
    }

    static FloatPoint tmp2FP = new FloatPoint();
    /**
     * Uses this font's tints field and alpha 1; with tints null it draws like drawText but writes
     * into result.
     */
    public FloatPoint drawTintedText(FloatPoint result, String theString, FloatPoint position, float scale, Util.HorzAlignment horzAlignment, Util.VertAlignment vertAlignment, float width, GLKMatrix4 baseM) 
    {
        return this.drawTintedText(result, theString, position, scale, horzAlignment, vertAlignment, width, tints, 1.0f, baseM);
    }

    public FloatPoint drawTintedText(FloatPoint result, String theString, FloatPoint position, float scale, Util.HorzAlignment horzAlignment, Util.VertAlignment vertAlignment, float width, float alpha, GLKMatrix4 baseM) 
    {
        return this.drawTintedText(result, theString, position, scale, horzAlignment, vertAlignment, width, tints, alpha, baseM);
    }
    
    /**
     * Per-line matrix in the wrapping path: reset to the line origin in m1M, then advanced glyph
     * by glyph.
     */
    private static GLKMatrix4 m2 = new GLKMatrix4();
    static FloatPoint tmp3FP = new FloatPoint();
    /**
     * Draws text anchored at position and returns in result the scaled size of the drawn block. A
     * fast path handles single-line, non-centered, untinted text without measuring. All other text
     * is measured with textExtents, aligned vertically as a block and horizontally per line, and
     * drawn line by line with the same wrapping, applying {digit} tint commands as it goes.
     */
    public FloatPoint drawTintedText(FloatPoint result, String theString, FloatPoint position, float scale,
                                     Util.HorzAlignment horzAlignment, Util.VertAlignment vertAlignment, float width,
                                     TintArray _tints, float alpha, GLKMatrix4 baseM) 
    {

    	FloatPoint boundsFP = result.set(0, 0);
        FloatPoint startPosFP = position.cpy(tmp2FP);
    	
        if (theString == null) {
            return boundsFP;
        }

        try
        {
            if (theString.length() <= 0 || scale <= 0) {
                return boundsFP;
            }
        
            int stringLength = theString.length();
        
            char[] cstringBuffer = theString.toCharArray();
        
            GLUtil sharedUtil = GLUtil.sharedUtil();

            if (_tints != null) 
            {
                // Bound before any glyph, so text ahead of the first {digit} command uses the
                // default tint.
                _tints.bindDefaultTintWithAlpha(alpha);
            }
        
            // single line, no wrap
            if (horzAlignment != Util.HorzAlignment.haCenter && width == 0 && _tints == null && !theString.contains("\n") )
            {
            
                // Centering needs the line width before drawing, and tints or newlines need the
                // other path, so only this case skips measuring; here the block is one line tall,
                // so vertical alignment shifts by charHeight.
                if (vertAlignment == Util.VertAlignment.vaCenter) 
                {
                    startPosFP.y -= (charHeight*0.5f*scale);
                }
                else if (vertAlignment == Util.VertAlignment.vaBottom) 
                {
                    startPosFP.y -= (charHeight*scale);
                }
            
                // translate to current position
                GLKMatrix4 m1M = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(opM, baseM, (startPosFP.x-margin*scale), startPosFP.y, 0), scale);
            
                char c = '\0';
                // With no tints, {digit} sequences are not recognized in this path and draw as
                // ordinary glyphs.
                if (horzAlignment == Util.HorzAlignment.haLeft) 
                {
                    for ( int i = 0; i < stringLength; ++i) 
                    {
                        // get next character
                        if (cstringBuffer.length > i) {
                            c = cstringBuffer[i];
                        }
            
                        sharedUtil.bind2DMatrix(m1M);
                    
                        // draw char
                        if (c < frames.length) 
                        {
                            frames[c].draw();
                        }
                    
                        // translate by character width
                        m1M = GLKit.GLKMatrix4TranslateSelf(m1M, charWidths[c], 0, 0);
            
                        // add in character width
                        boundsFP.x += charWidths[c];
                    }
                }
                else 
                {
                    // Any alignment other than left: glyphs are laid out backwards, each
                    // translated left by its width before it is drawn, so the last glyph ends at
                    // the anchor without measuring the string first.
                    for ( int i = stringLength-1; i >= 0; --i) 
                    {
                        // get next character
                        if (cstringBuffer.length > i) {
                            c = cstringBuffer[i];
                        }
            
                        // translate by character width
                        m1M = GLKit.GLKMatrix4TranslateSelf(m1M, -charWidths[c], 0, 0);
            
                        sharedUtil.bind2DMatrix(m1M);
                    
                        // draw char
                        if (c < frames.length) 
                        {
                            frames[c].draw();
                        }
            
                        // add in character width
                        boundsFP.x += charWidths[c];
                    }
                }
        
                // multiply extent by scale
                boundsFP.x *= scale;
                boundsFP.y = charHeight*scale;
            }
            else
            {
    	        // Measured at the drawing scale and width, so boundsFP starts as the scaled block
    	        // size and maxW is the wrap width in glyph units.
    	        boundsFP.set(textExtents(boundsFP, theString, scale, width));
        
                // check for too big
                float maxW = width/scale;
                // A negative maxW means "fit to -width". If the text is wider, the scale shrinks
                // uniformly. For example, -width 50 with text 100 wide halves the scale. Wrapping
                // is then disabled.
                if (maxW < 0) 
                {
                    if ((-width) < boundsFP.x)
                    {
        	            float iScale = (-width)/boundsFP.x;
                        scale *= iScale;
                        boundsFP.y *= iScale;
                        boundsFP.x = -width;
                    }
                    maxW = 0;
                }
        
                if (vertAlignment == Util.VertAlignment.vaCenter) 
                {
        	        // Uses the whole block height, so a wrapped paragraph is centered or
        	        // bottom-aligned as one unit.
        	        startPosFP.y -= (boundsFP.y*0.5f);
                }
                else if (vertAlignment == Util.VertAlignment.vaBottom) 
                {
        	        startPosFP.y -= (boundsFP.y);
                }
        
                // translate to current position
                GLKMatrix4 m1M = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(opM, baseM, (startPosFP.x - margin*scale), startPosFP.y, 0), scale);
        
                // m1M already includes scale, so later line advances move it by unscaled
                // charHeight and paragraphSpace.
                int startPos = 0;
                int stringExtent = 0;
                char curChar = '\0';
                char lastChar = '\0';
        
                while (startPos < stringLength) 
                {
                    // m1M moves only between lines; m2 starts each line at its origin and advances
                    // along it.
                    m2.set(m1M);
                    int i = startPos;
                    int lastPossibleBreak = i;
                    int lineExtent = 0;
                    while (true) 
                    {
        
                        // check for font command
                        if (i < stringLength) 
                        {
                            // handle tint commands
                            if ((i < stringLength-2) &&
                                (cstringBuffer[i] == '{') &&
                                (Util.inRange(theString.charAt(i+1), '0', '9')) &&
                                (theString.charAt(i+2) == '}'))
                            {
                                i += 3;
                                continue;
                            }
        
                            if (cstringBuffer.length > i) {
                                curChar = cstringBuffer[i];
                            }
                            if (
                                ((curChar == ' ') || (curChar == '\n')) &&
                                (lastChar != ' ') // check to avoid space than space
                                ) 
                            {
                                lastPossibleBreak = i;
                                stringExtent = lineExtent;
                            }
        
                            if (
                                (curChar != '\n') &&
                                !((maxW > 0) && (lineExtent > 0) && ((lineExtent + charWidths[curChar]) > maxW))
                                ) 
                            {
                                // add to string extent
                                lineExtent += charWidths[curChar];
                                lastChar = curChar;
                                ++i;
                                continue;
                            }
                        }
        
                        // end of line: step back to the last possible break unless there is none or the string ended
                        if (
                            (lastPossibleBreak != startPos) &&
                            (i != stringLength)
                            ) 
                        {
                            i = lastPossibleBreak;
                        }
                        else
                        {
                            stringExtent = lineExtent;
                        }
        
                        // handle center or right align
                        if (horzAlignment == Util.HorzAlignment.haCenter) 
                        {
                            // Shifts back by half the line width in glyph units; integer division
                            // rounds an odd width's shift up, e.g. 15 gives 7 - 15 = -8.
                            m2 = GLKit.GLKMatrix4TranslateSelf(m2, stringExtent/2-stringExtent, 0, 0);
                        }
                        else if (horzAlignment == Util.HorzAlignment.haRight) 
                        {
                            m2 = GLKit.GLKMatrix4TranslateSelf(m2,-stringExtent, 0, 0);
                        }
        
                        // draw to last possible break point
                        for (int z = startPos; z < i; ++z) 
                        {
        
                            // handle tint commands
                            if ((z < stringLength-2) &&
                                (cstringBuffer[z] == '{') &&
                                (Util.inRange(theString.charAt(z+1), '0', '9')) &&
                                (theString.charAt(z+2) == '}'))
                            {
                            
                                // The digit is the tint index, so _tints needs at least digit+1
                                // colors; the tint stays bound on later lines until another
                                // command.
                                if (_tints != null) {
                                    _tints.bindTint(theString.charAt(z+1)-'0', alpha);
                                }
                            
                                // Together with the loop's ++z, this skips all three characters of
                                // the command.
                                z += 2;
                                continue;
                            }
        
                            if (cstringBuffer.length > z) {
                                curChar = cstringBuffer[z];
                            }
                
                            sharedUtil.bind2DMatrix(m2);
                        
                            // draw char
                            if (curChar < frames.length) 
                            {
                                frames[curChar].draw();
                            }
                
                            // translate by character width
                            m2 = GLKit.GLKMatrix4TranslateSelf(m2, charWidths[curChar], 0, 0);
                        }
        
                        // translate to new line
                        m1M = GLKit.GLKMatrix4TranslateSelf(m1M, 0, charHeight, 0);
        
                        // scan for paragraph return
                        if ((i < stringLength) && (cstringBuffer[i] == '\n')) 
                        {
                            // advance past paragraph return
                            startPos = i+1;
        
                            // add in paragraph space
                            m1M = GLKit.GLKMatrix4TranslateSelf(m1M, 0, paragraphSpace, 0);
                            break;
                        }
        
                        // lose white space at end of line
                        while (i < stringLength && cstringBuffer[i] == ' ') ++i;
                        startPos = i;
                        break;
                    }
                }
            }
        }
        catch (Exception exc)
        {
            // Any exception goes to D.error and the bounds measured so far are returned; glyphs
            // already drawn stay drawn.
            D.error(exc);
        }
        
        return boundsFP;
    }
    
    
}
