/*
 * Fixed list of colors with a default entry, bound through GLUtil either as stored or with a given
 * alpha; TextureFont binds the default before text and indexes the list with {digit} commands.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.Util;

public class TintArray {

    /**
     * No constructor sets it, so it starts at 0 and the first color is the default.
     */
    int defaultTintIndex;
    FloatColor[] tints;
    int tintCount;

    /**
     * Copies the first _tintCount references, not the colors, so later changes to those color
     * objects show through; _tints needs at least that many entries.
     */
    public TintArray(FloatColor[] _tints, int _tintCount) 
    {
        
        tintCount = _tintCount;
        tints = new FloatColor[tintCount];
        
        for (int i = 0; i < tintCount; i++) {
            tints[i] = _tints[i];
        }
        
       
    }
    
    public TintArray(FloatColor _color) 
    {
        tintCount = 1;
        
        tints = new FloatColor[1];
        
        tints[0] = _color;
        
    }

    public TintArray(int _tintCount) 
    {
        
        tintCount = _tintCount;
        
        tints = new FloatColor[tintCount];
        
        for (int i = 0; i < tintCount; i++) {
            tints[i] = Util.opaqueWhiteNew();
        }
        
    }

    public FloatColor defaultTint()
    {
        return tints[defaultTintIndex];
    }

    /**
     * t must lie between 0 and tintCount-1.
     */
    public void bindTint(int t)
    {
        GLUtil.sharedUtil().bindFloatColor(tints[t]);
    }

    public void bindTint(int t, float alpha)
    {
        GLUtil.sharedUtil().bindFloatColor(tints[t], alpha);
    }
    
    public void bindDefaultTint()
    {
        GLUtil.sharedUtil().bindFloatColor(tints[defaultTintIndex]);
    }
    
    public void bindDefaultTintWithAlpha(float alpha)
    {
        GLUtil.sharedUtil().bindFloatColor(tints[defaultTintIndex], alpha);
    }
    
    public void dealloc() 
    {
    	
    }
    
    static FloatColor tmp1FC = new FloatColor();
    static FloatColor tmp2FC = new FloatColor();
}
