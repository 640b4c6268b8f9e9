/*
 * A paddle that builds up charge from ball hits and, once the charge is at least a quarter full,
 * fires when the player taps near it. applyBallCollision feeds applyCharge, which moves
 * targetChargeProgress. iterateByDelta eases the displayed chargeProgress toward that target,
 * snaps it to whole frame-width steps and calls updateChargeProgress, which clips the quads in a
 * shared vertex buffer that postDrawWithMatrix then draws with a row of bars and glow frames.
 * handleTap calls fireWithScale, which subclasses extend, and they override fireSound and
 * chargeProgressKeyName to supply their keys. postLoad must run first because it builds the vertex
 * buffer and the sound instance; charge carries across levels through user defaults and across
 * saves through saveToData and loadFromData, which must keep the same field order.
 */
package com.evvitro.games.brickbreaker.game.core.Paddles;

import android.opengl.GLES20;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FloatArrayPointer;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSUserDefaults;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class ChargablePaddle extends Paddle {
    /**
     * Scratch matrices shared by all instances; each draw call overwrites them, so they hold
     * nothing between calls.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();
    private static GLKMatrix4 tmp1M4 = new GLKMatrix4();

    public FrameGroupInst chargeProgressFrameGroupInst;
    public float chargeProgressFrameWidth;
    public VertexArray chargeProgressFrameVertexArray;

    //delay after spawning before charge updates start
    public float spawnIteration;

    public float baseChargeValue;
    /**
     * Charge multiplier per ball destruction effect, indexed by the effect's value; built in
     * postLoad and stored in saves.
     */
    public float[] ballEffectChargeMultiplier = new float[Enums.BallDestructionEffectType.deCount.value];

    public float chargeScale;
    /**
     * chargeProgress is the displayed fill in [0,1] that chases targetChargeProgress, the real
     * charge used for firing; truncatedChargeProgress is chargeProgress snapped down to whole
     * steps of 1/chargeProgressFrameWidth.
     */
    public float chargeProgress;
    public float truncatedChargeProgress;
    public float targetChargeProgress;
    /**
     * Stays in 0..2 while fully charged; drawing maps it through sin(x·π/2), so values past 1 dim
     * again.
     */
    public float chargeProgressGlowAlpha;
    public float chargeReadyAlpha;
    /**
     * fireIteration counts down first and firePostIteration only after it reaches 0; the base
     * class never sets them, subclasses do when firing.
     */
    public float fireIteration;
    public float firePostIteration;
    public SoundInst fireSoundInst;

    @Override
    public void postLoad() {
        // Frame group 5 holds the animated charge pieces and frame 14 of group 0 the bar's outline
        // quad; updateChargeProgress looks them up by the same indices and depends on this buffer
        // layout.
        FrameGroup chargePieceFG = frameGroupBundle.frameGroups.get(5);
        Frame paddleChargeFrame = frameGroupBundle.frameGroups.get(0).frames.get(14);

        int paddleIndexSize = paddleChargeFrame.getVertexDataSize();
        int frameitemIndexSize = chargePieceFG.getVertexDataSize();
        int vertexDataSize = paddleIndexSize + frameitemIndexSize;
        // Buffer layout: the outline quad first, then one quad per charge piece frame; the shift
        // converts the byte size into a float offset.
        FloatArrayPointer vertexData = F.mallocFloatArrayPointer(vertexDataSize);

        //frame vertices
        paddleChargeFrame.getVertexData(vertexData);
        //charge item vertices
        chargePieceFG.getVertexData(vertexData.shiftAddress(paddleIndexSize / F.sizeof(F.typeNames._float)));

        chargeProgressFrameVertexArray = new VertexArray().initWithVertexData(vertexData.array, vertexDataSize, 2, GLUtil.texture2DVertexAttributes, false);
        chargeProgressFrameGroupInst = new FrameGroupInst().initFromFrameGroup(chargePieceFG);
        chargeProgressFrameWidth = chargePieceFG.frames.get(0).rect.size.width;

        spawnIteration = 0.5f;
        chargeScale = 1.0f;

        // The preference holds the complement, 1 - target, matching levelFinished; a stored 0.3
        // restores a charge of 0.7.
        targetChargeProgress = 1.0f - NSUserDefaults.standardUserDefaults().floatForKey(chargeProgressKeyName());
        // truncatedChargeProgress is still 0 here, so every quad collapses to zero width until
        // iterateByDelta raises it.
        updateChargeProgress();

        // The upgrade is chosen by applying the paddle type's offset from ptFiery to
        // utPaddleTypeFiery, so both enums must list paddle types in the same order; the result is
        // scaled by 0.009 and the gift multiplier.
        baseChargeValue = levelInst().profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.getItem(levelInst().paddleType.value - Enums.PaddleType.ptFiery.value + Enums.UpgradeType.utPaddleTypeFiery.value)) * 0.009f * levelInst().profile.giftManager.paddleChargeSpeedMultiplier;
        for(int i=0;i< Enums.BallDestructionEffectType.deCount.value;i++){
            // Example: the effect matching this paddle, with both tablets, gets 2.0 × 1.1 = 2.2;
            // any other effect gets 1.1 or 1.0.
            ballEffectChargeMultiplier[i] = (((i == (levelInst().paddleType.value - Enums.PaddleType.ptFiery.value + Enums.BallDestructionEffectType.deFiery.value)) && levelInst().profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedPaddleBallEffectCharge)) ? 2.0f : 1.0f) * (levelInst().profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedChargablePaddleFillRate) ? 1.1f : 1.0f);
        }

        fireSoundInst = levelInst().soundInstHandler.newInstanceOfSound(levelInst().gameData.sounds.soundForKey(this.fireSound()), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
    }

    @Override
    public void destroy() {
        fireSoundInst.stopSound();
    }

    @Override
    public void dealloc() {
        F.free(chargeProgressFrameVertexArray.vertexData);
    }

    @Override
    public void levelFinished() {
        // Saves the target rather than the displayed progress, stored as its complement for
        // postLoad to read back.
        NSUserDefaults.standardUserDefaults().setFloat(1.0f - targetChargeProgress, this.chargeProgressKeyName());
    }

    @Override
    public boolean hasMiddleCannon() {
        return levelInst().paddleType == Enums.PaddleType.ptOverload;
    }

    @Override
    public float getChargeAlpha() {
        // Returns only 1 or 0: fully on while the base alpha is 1 or a fire is in progress.
        return ((super.getChargeAlpha() == 1.0f) || (fireIteration > 0)) ? (1.0f) : (0.0f);
    }

    public boolean isFullyCharged() {
        // Exact equality holds because applyCharge clamps the target to 1.0.
        return targetChargeProgress == 1.0f;
    }

    @Override
    public void applyBallCollision(Ball b) {
        super.applyBallCollision(b);
        // Rapid hits yield less: chargeScale drops by 0.75 per hit and regains 1.5 per second in
        // iterateByDelta. Example: two hits 0.1 s apart add the full charge, then 0.25 + 0.15 =
        // 0.4 of it.
        applyCharge(baseChargeValue *chargeScale* ballEffectChargeMultiplier[b.destructionEffect.value]);
        chargeScale = M.MAX(chargeScale - 0.75f, 0.0f);
        chargeProgressGlowAlpha = M.MIN(chargeProgressGlowAlpha + 0.25f, 1.0f);
    }

    public void applyCharge(float charge) {
        float prevCharge = targetChargeProgress;
        // The target is clamped to [0,1]. The ready sound plays only on an upward crossing of
        // 0.25, the threshold handleTap requires to fire.
        targetChargeProgress = Util.ensureRange(prevCharge + charge, 0.0f, 1.0f);
        if ((prevCharge < 0.25f) && (targetChargeProgress >= 0.25f)) {
            levelInst().playSound("Paddle-Charge-Ready");
        }
    }

    @Override
    public void levelFailureDestroy() {
        // All three are zeroed so the bar empties at once instead of animating down.
        targetChargeProgress = 0.0f;
        chargeProgress = 0.0f;
        truncatedChargeProgress = 0.0f;

        super.levelFailureDestroy();
    }

    public void updateChargeProgress() {
        // Each quad spans 16 floats. Offsets 4 and 12 take the x computed from rect and offsets 6
        // and 14 the x computed from textureRect, which moves the quad's right edge; the inner
        // setValue's result feeds the outer one.
        FloatArrayPointer vertexPtr = new FloatArrayPointer(chargeProgressFrameVertexArray.vertexData);
        FrameGroup chargePieceFG = frameGroupBundle.frameGroups.get(5);
        Frame paddleChargeFrame = frameGroupBundle.frameGroups.get(0).frames.get(14);

        tmp1FR.set(paddleChargeFrame.rect);
        tmp2FR.set(paddleChargeFrame.textureRect);

        // Example: with a rect width of 100 and a truncated value of 0.4, the edge lands at
        // origin.x + 40, and the texture is cut at the same fraction, so the quad is clipped, not
        // stretched.
        vertexPtr.setValue(4, vertexPtr.setValue(12, tmp1FR.origin.x+(tmp1FR.size.width*truncatedChargeProgress)));
        vertexPtr.setValue(6, vertexPtr.setValue(14, tmp2FR.origin.x+(tmp2FR.size.width*truncatedChargeProgress)));
        vertexPtr.shiftAddress(16);//add one quad

        for(Frame itemF : chargePieceFG.frames){
            tmp1FR.set(itemF.rect);
            tmp2FR.set(itemF.textureRect);

            vertexPtr.setValue(4, vertexPtr.setValue(12, tmp1FR.origin.x + (tmp1FR.size.width * truncatedChargeProgress)));
            vertexPtr.setValue(6, vertexPtr.setValue(14, tmp2FR.origin.x + (tmp2FR.size.width * truncatedChargeProgress)));
            vertexPtr.shiftAddress(16);//add one quad
        }

        // Uploads after each rewrite so GL draws the new edges.
        chargeProgressFrameVertexArray.reloadBufferData();
    }

    public void fireWithScale(float scale) {
        // Only resets the charge and starts the sound; handleTap passes the old charge in as scale
        // before this runs.
        targetChargeProgress = 0.0f;
        fireSoundInst.fadeInOver(0.0f, 0.0f, false);
    }

    public void endFireSound() {
        if (fireSoundInst.isPlaying()) {
            fireSoundInst.fadeOutOver(0.25f, 0.0f, false);
        }
    }

    @Override
    public void removeAllEffects() {
        super.removeAllEffects();
        fireIteration = 0.0f;
        endFireSound();
    }

    @Override
    public boolean iterateByDelta(float aDt) {
        boolean retVal = super.iterateByDelta(aDt);

        //charge glow
        if (spawnIteration != 0.0f) {
            // For 0.5 s after postLoad only the base paddle updates; loadFromData sets this to 0,
            // so a restored paddle skips the delay.
            spawnIteration = M.MAX(spawnIteration - aDt, 0.0f);
            return retVal;
        }

        // The piece animation runs only once at least one step of the bar is visible.
        if (chargeProgress >= 1.0f / chargeProgressFrameWidth) {
            chargeProgressFrameGroupInst.iterateByDelta(aDt);
        }

        if (chargeScale < 1.0f) {
            chargeScale = M.MIN(chargeScale + aDt * 1.5f, 1.0f);
        }

        if (chargeProgress < targetChargeProgress) {
            // A full rise takes 1.5 s and a full fall 2 s. Truncation snaps to 1/width steps, e.g.
            // a width of 100 and a progress of 0.537 give 0.53.
            chargeProgress = M.MIN(chargeProgress + aDt / 1.5f, targetChargeProgress);
            this.truncatedChargeProgress = M.truncf(chargeProgress * chargeProgressFrameWidth) / chargeProgressFrameWidth;
            this.chargeProgressGlowAlpha = M.MIN(this.chargeProgressGlowAlpha + aDt / 0.35f, 1.0f);
        } else if (chargeProgress > targetChargeProgress) {
            chargeProgress = M.MAX(chargeProgress - aDt / 2.0f, targetChargeProgress);
            this.truncatedChargeProgress = M.truncf(chargeProgress * chargeProgressFrameWidth) / chargeProgressFrameWidth;
            chargeProgressGlowAlpha = M.MAX(chargeProgressGlowAlpha - aDt / 0.7f, 0.0f);
        } else if (chargeProgress == 1.0f) {
            // Full and settled: the glow cycles through 0..2 every 0.7 s, which the sine in
            // postDrawWithMatrix turns into a pulse.
            chargeProgressGlowAlpha = M.fmodf(chargeProgressGlowAlpha + (aDt / 0.35f), 2.0f);
        } else if (chargeProgressGlowAlpha > 0) {
            chargeProgressGlowAlpha = M.MAX(chargeProgressGlowAlpha - aDt / 0.7f, 0.0f);
        }

        // The ready glow fades in over 0.6 s while the charge can fire or a fire is running, and
        // fades out otherwise.
        if (((targetChargeProgress >= 0.25f) || (fireIteration > 0)) && (chargeReadyAlpha < 1.0f)) {
            chargeReadyAlpha = M.MIN(chargeReadyAlpha + aDt / 0.6f, 1.0f);
        } else if (((targetChargeProgress < 0.25f) && (fireIteration <= 0)) && (chargeReadyAlpha > 0)) {
            chargeReadyAlpha = M.MAX(chargeReadyAlpha - aDt / 0.6f, 0.0f);
        }

        //fire glow
        if (fireIteration > 0) {
            fireIteration = M.MAX(fireIteration - aDt, 0.0f);
        } else if (firePostIteration > 0) {
            firePostIteration = M.MAX(firePostIteration - aDt, 0.0f);
        }
        // Runs every frame after the spawn delay, even when nothing changed.
        updateChargeProgress();
        return retVal;
    }

    /**
     * Scratch rects used by updateChargeProgress; their contents are overwritten on each call.
     */
    static FloatRect tmp1FR = new FloatRect();
    static FloatRect tmp2FR = new FloatRect();

    @Override
    public void preDrawWithMatrix(GLKMatrix4 aMatrix4) {
        FrameGroup paddleBaseFG = frameGroupBundle.frameGroups.get(0);

        // For half-arc paddles, frame 20 is drawn shifted left by half the extension, then
        // mirrored by an x scale of -1 and shifted in mirrored space so it lands on the right; the
        // plain matrix is rebound before frame 3.
        if (levelInst().paddleShape == Enums.PaddleShape.psHalfArc) {
            levelInst().glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, aMatrix4, -extensionSize * 0.5f, 0.0f, 0.0f));
            paddleBaseFG.frames.get(20).draw();
            levelInst().glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4Scale(bindM, aMatrix4, -1.0f, 1.0f, 1.0f), -extensionSize * 0.5f, 0.0f, 0.0f));
            paddleBaseFG.frames.get(20).draw();
            levelInst().glUtil.bind2DMatrix(aMatrix4);
        }

        paddleBaseFG.frames.get(3).draw();
    }

    @Override
    public void postDrawWithMatrix(GLKMatrix4 aMatrix4) {
        GLUtil glUtil = levelInst().glUtil;
        FrameGroup paddleBaseFG = frameGroupBundle.frameGroups.get(0);

        // chargeVal maps the bar onto 12 units, of which bars 3 to 11 are drawn below; the fire
        // threshold of 0.25 equals a chargeVal of 3.
        float chargeVal = truncatedChargeProgress*12.0f,
                curAlpha = super.getChargeAlpha();

        // Rises to 1 when chargeProgressGlowAlpha is 1 and returns to 0 at 2.
        float glowAlpha = M.sinf(chargeProgressGlowAlpha * 1.5707964f);

        glUtil.setBlendMode(Enums.BlendMode.bmAdd);
        glUtil.bind2DMatrix(aMatrix4);

        // Frame 12 shows at full strength while ready or firing; otherwise frame 11 fades with the
        // larger of the base alpha and the ready glow.
        if ((curAlpha == 1.0f) || (fireIteration > 0)) {
            paddleBaseFG.frames.get(12).draw();
        } else if ((curAlpha > 0) || (chargeReadyAlpha > 0)) {
            glUtil.bindFloatColor(levelInst().globalTint, M.MAX(curAlpha, M.sinf(chargeReadyAlpha * 1.5707964f)));
            paddleBaseFG.frames.get(11).draw();
        }

        // Draws a dim track at 0.25 alpha: frame 18 stretched 21× from x -55 and frame 19 shifted
        // by 20, the same layout the flash below draws when flashVal is 20.
        glUtil.bindFloatColor(levelInst().globalTint, 0.25f);
        paddleBaseFG.frames.get(17).draw();
        glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(bindM, aMatrix4, -55.0f, 0.0f, 0.0f), 21.0f, 1.0f, 1.0f));
        paddleBaseFG.frames.get(18).draw();
        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, aMatrix4, 20.0f, 0.0f, 0.0f));
        paddleBaseFG.frames.get(19).draw();

        if (truncatedChargeProgress >= 1.0f / chargeProgressFrameWidth) {
            glUtil.bindFloatColor(levelInst().globalTint);
            glUtil.bind2DMatrix(aMatrix4);
            chargeProgressFrameVertexArray.bindArray();
            frameGroupBundle.frameGroups.get(5).frames.get(0).textureImage.bind();
            // Quad 0 is the outline, so piece frame n starts at vertex (n+1)·4; both draws use the
            // quads clipped by updateChargeProgress, and an alpha above 1 brightens the outline
            // with the glow.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, (chargeProgressFrameGroupInst.currentFrameIndex() + 1) * 4, 4);
            glUtil.bindFloatColor(levelInst().globalTint, 1.0f + glowAlpha * 0.75f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            paddleBaseFG.frames.get(13).draw();

            // Shifts frame 15 left by the empty part so it sits at the end of the fill; at full
            // charge it does not move.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, aMatrix4, (truncatedChargeProgress-1.0f) * chargeProgressFrameWidth, 0.0f, 0.0f));
            paddleBaseFG.frames.get(15).draw();

            // Frame 18 is stretched by flashVal + 1 and frame 19 is shifted by flashVal, so the
            // cap stays at the stretched end.
            float flashVal = Util.normalizedInterval(chargeVal, 0.75f, 2.75f) * 20.0f;
            glUtil.bindFloatColor(levelInst().globalTint, Util.normalizedInterval(chargeVal, 0.0f, 0.75f) * (1.0f + glowAlpha * 0.5f));
            glUtil.bind2DMatrix(aMatrix4);
            paddleBaseFG.frames.get(17).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(bindM, aMatrix4, -55.0f, 0.0f, 0.0f), flashVal+1.0f, 1.0f, 1.0f));
            paddleBaseFG.frames.get(18).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, aMatrix4, flashVal, 0.0f, 0.0f));
            paddleBaseFG.frames.get(19).draw();
        }

        // Nine bars start at x 30 and sit 10 apart; each translation builds on the previous bar's
        // matrix.
        GLKMatrix4 curMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmp1M4, aMatrix4, 30.0f, 0.0f, 0.0f));
        int intChargeVal = (int) M.truncf(chargeVal);

        // Example: a chargeVal of 5.4 gives bars 3 and 4 full, bar 5 at 0.4 and the rest off; lit
        // bars gain up to half again with the glow, and every bar gets +0.25 so unlit ones stay
        // faint.
        for (int i = 3; i < 12; i++) {
            float curBarAlpha;
            if (i > intChargeVal) {
                curBarAlpha = 0.0f;
            } else {
                if (i < intChargeVal) {
                    curBarAlpha = 1.0f;
                } else {
                    curBarAlpha = chargeVal - intChargeVal;
                }
                curBarAlpha *= (1.0f + glowAlpha * 0.5f);
            }
            curBarAlpha += 0.25f;
            glUtil.bindFloatColor(levelInst().globalTint, curBarAlpha);
            paddleBaseFG.frames.get(16).draw();
            curMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, curMatrix, 10.0f, 0.0f, 0.0f));
        }

        // Resets colour and blend mode so later draws are not tinted or added.
        glUtil.bindFloatColor(levelInst().globalTint);
        glUtil.setBlendMode(Enums.BlendMode.bmBlend);
    }

    static FloatRect tmpFR0 = new FloatRect();

    @Override
    public boolean handleTap(FloatPoint aPoint) {
        FloatPoint tapPoint = this.position(P.FP.next());
        if (targetChargeProgress >= 0.25f){
            // The hit area is 180×150, centred on the paddle position and shifted by the level
            // offset into tap coordinates.
            FloatRect fireArea = Util.FloatRectMake(tmpFR0, tapPoint.x - 90.0f, tapPoint.y-(levelInst().levelOffset) - 75.0f, 180.0f, 150.0f);
            if (Util.FloatRectContainsPoint(fireArea, aPoint)) {
                // The charge is passed before fireWithScale resets it. Folding a glow above 1 to 2
                // - x keeps the same sine brightness and lets the falling branch in iterateByDelta
                // fade it from there.
                this.fireWithScale(targetChargeProgress);
                if (chargeProgressGlowAlpha > 1.0f) {
                    chargeProgressGlowAlpha = 2.0f - chargeProgressGlowAlpha;
                }
                levelInst().profile.paddleDischarged();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null here; subclasses return their sound key and preference key.
     */
    public String fireSound() {
        return null;
    }

    public String chargeProgressKeyName() {
        return null;
    }


    @Override
    public void loadFromData(NSData aData, IntRef anOffset) {
        super.loadFromData(aData, anOffset);
        baseChargeValue = aData.getBytes(baseChargeValue, anOffset, F.sizeof(baseChargeValue));
        ballEffectChargeMultiplier = aData.getBytes(ballEffectChargeMultiplier, anOffset, F.sizeof(ballEffectChargeMultiplier));
        // Fields are read in exactly the order saveToData appends them; truncatedChargeProgress is
        // rebuilt rather than stored, and the spawn delay is cleared.
        spawnIteration = 0.0f;
        chargeScale = aData.getBytes(chargeScale, anOffset, F.sizeof(chargeScale));
        chargeProgress = aData.getBytes(chargeProgress, anOffset, F.sizeof(chargeProgress));
        targetChargeProgress = aData.getBytes(targetChargeProgress, anOffset, F.sizeof(targetChargeProgress));
        this.truncatedChargeProgress = M.truncf(chargeProgress * chargeProgressFrameWidth) / chargeProgressFrameWidth;
        // Rebuilds the clipped vertices as soon as chargeProgress is known.
        updateChargeProgress();
        chargeProgressGlowAlpha = aData.getBytes(chargeProgressGlowAlpha, anOffset, F.sizeof(chargeProgressGlowAlpha));
        chargeReadyAlpha = aData.getBytes(chargeReadyAlpha, anOffset, F.sizeof(chargeReadyAlpha));
        fireIteration = aData.getBytes(fireIteration, anOffset, F.sizeof(fireIteration));
        firePostIteration = aData.getBytes(firePostIteration, anOffset, F.sizeof(firePostIteration));
    }

    @Override
    public void saveToData(NSMutableData aData) {
        super.saveToData(aData);
        aData.appendBytes(baseChargeValue, F.sizeof(baseChargeValue));
        aData.appendBytes(ballEffectChargeMultiplier, F.sizeof(ballEffectChargeMultiplier));
        aData.appendBytes(chargeScale, F.sizeof(chargeScale));
        aData.appendBytes(chargeProgress, F.sizeof(chargeProgress));
        aData.appendBytes(targetChargeProgress, F.sizeof(targetChargeProgress));
        aData.appendBytes(chargeProgressGlowAlpha, F.sizeof(chargeProgressGlowAlpha));
        aData.appendBytes(chargeReadyAlpha, F.sizeof(chargeReadyAlpha));
        aData.appendBytes(fireIteration, F.sizeof(fireIteration));
        aData.appendBytes(firePostIteration, F.sizeof(firePostIteration));
    }
}
