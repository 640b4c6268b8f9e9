/*
 * Shows floating bonus text that fades in, rises and fades out, then reports that it is finished
 * after 2.5 time units. Both initAt overloads store the position minus levelOffset, and
 * drawWithMatrix adds the current offset back, so the text scrolls with the level. The text and
 * the clock are serialized after the base class's data.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class SimpleBonusIndicator extends VirtualGameObject
{
    public String text;
    public float iteration;
    float randomSpeed;
    public SimpleBonusIndicator()
    {
        // Gives each instance its own extra rise rate, so indicators spawned together spread
        // apart. It is not saved, so a restored instance draws a new value here.
        randomSpeed = Util.randomFloat() * 20f;
    }
    public SimpleBonusIndicator initAt(FloatPoint pos, String text, LevelInst levelInstIn)
    {
        super.initAt(Util.FloatPointMakeNew(pos.x, pos.y - levelInstIn.levelOffset), levelInstIn);
        this.text = text;
        return this;
    }
    public SimpleBonusIndicator initAt(FloatPoint pos, int bonus, LevelInst levelInstIn)
    {
        super.initAt(Util.FloatPointMakeNew(pos.x, pos.y - levelInstIn.levelOffset), levelInstIn);
        // Locale.US keeps ASCII digits whatever the device locale; a bonus of 50 becomes "+50".
        this.text = String.format(Locale.US, "+%d", bonus);
        return this;
    }
    public boolean iterateByDelta(float delta)
    {
        iteration += delta;
        // A true result marks the indicator as done. By this time the alpha has already reached
        // cos(π/2) = 0.
        return iteration >= 2.5f;
    }


    public void drawWithMatrix(GLKMatrix4 modelViewProjectionMatrix)
    {
        // Alpha rises on a quarter sine over the first 0.375, holds at 1 until 1.5, then falls on
        // a cosine; at 2.0 it is cos(π/4) ≈ 0.707.
        levelInst().glUtil.bindFloatColor(levelInst().globalTint, iteration < 0.375f ? M.sinf(iteration / 0.375f * 1.5707964f) : iteration > 1.5f ? M.cosf((iteration-1.5f) * 1.5707964f) : 1f);
        // The text rises by iteration × (randomSpeed + 40). At 2.5 with randomSpeed 0 that is 100
        // units.
        levelInst().gameData.bonusFont.drawText(text, Util.FloatPointMake(P.FP_fontDraw_1, position.x, position.y+levelInst().levelOffset - iteration * (randomSpeed + 40f)), 0.875f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0f, modelViewProjectionMatrix);
    }
    public void loadFromData(NSData data, IntRef index)
    {
        super.loadFromData(data, index);
        this.text = data.getStringAtIndex(index);
        iteration = data.getBytes(iteration, index);
    }
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        // Text is written before iteration, and loadFromData reads them in the same order.
        data.appendString(text);
        data.appendBytes(iteration);
    }

}
