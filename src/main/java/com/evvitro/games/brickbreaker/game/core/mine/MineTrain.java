/*
 * Runs a train of mine wagons that crosses the screen once. initAt lines the wagons up beyond the
 * side that pos.x lies on. iterateByDelta then waits until a ball is in play and the level offset
 * brings the train's row into range, and at that point starts every wagon's kinematic motion and a
 * moving sound. The train tracks its own position, advancing it by speed times delta, and fades
 * the sound once the last surviving wagon would have cleared the far edge. Wagons call back
 * through damageWithImpulse and wagonDestroyed, which cascade breakage down the line and keep
 * wagonsLeft and the sound cut-off current.
 */
package com.evvitro.games.brickbreaker.game.core.mine;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;

import java.util.Arrays;
import java.util.List;

public class MineTrain extends VirtualGameObject {
    public RandomEventGenerator crystalFragmentSuffixGenerator;
    /**
     * +1 when the train spawns left of zero and travels right, -1 otherwise; every x comparison
     * below branches on it.
     */
    public int direction;
    /**
     * Wagons not yet in destroying state 2; zero ends the train.
     */
    public int wagonsLeft;
    public NSMutableArray<MineWagon> wagons;
    public float startPositionY;
    public float soundEndPositionX;
    public float endPositionX;
    public float wagonSpeed;
    /**
     * Lead wagon's start position in scene units, afterwards advanced by the train itself rather
     * than read back from any body.
     */
    public Vector2 position = P.vector2PWP.next();
    public boolean isMoving;
    public SoundInst soundInst;

    protected List<String> unimplemented = Arrays.asList();

    public MineTrain initAt(FloatPoint pos, int numberOfWagons, RandomEventGenerator c, LevelInst inst) {
        super.initAt(pos, inst);
        crystalFragmentSuffixGenerator = c;
        direction = (pos.x < 0) ? 1 : -1;
int i;
        wagons = new NSMutableArray<MineWagon>().initWithCapacity(numberOfWagons);
        // With direction 1 and view width 1080 this gives 540 - (540 + 1080) = -1080.
        final float spawnOffset = 540.0f - direction * (levelInst().viewSize.width * 0.5f + 1080.0f);
        for (i = 0; i < numberOfWagons; i++) {
            // Each wagon sits a further 150 units back, so that example yields -1155, -1305, and
            // so on; only the first wagon gets lights.
            wagons.addObject(new MineWagon().initAt(P.FloatPointMake_P_N(spawnOffset - direction * 150.0f * (i + 0.5f), pos.y), levelInst().scenes.objectTemplates.get("Special-Wagon"), this, (i == 0)));
        }
        levelInst().createdGameObjects.addObjectsFromArray(wagons);
        // Random row threshold in [495, 675).
        startPositionY = Util.randomFloat() * (675.0f - 495.0f) + 495.0f;
        // Travel needed for the tail to clear the far edge: 4 wagons moving left give -150 * 3.5 =
        // -525, moving right 1080 + 525 = 1605.
        endPositionX = (direction == -1) ? -150.0f * (numberOfWagons - 0.5f) : 1080.0f + 150.0f * (numberOfWagons - 0.5f);
        // 320 normally, 288 with the tablet.
        wagonSpeed = 320.0f * ((levelInst().profile.upgrades.isTabletAcquired(Enums.TabletType.ttDecreasedWagonSpeed)) ? 0.9f : 1.0f);
        // Physics position times 200 is scene units, the inverse of the wagons' 0.005 scale.
        wagons.get(0).worldPosition(position).scl(200.0f);
        wagonsLeft = numberOfWagons;
        calculateSoundEndPosition();
        return this;
    }

    @Override
    public void destroy() {
        super.destroy();
        soundInst.stopSound();
    }

    /**
     * Breaks every wagon behind the hit one, 0.2 s apart, stopping at the first wagon already
     * destroying. Hitting wagon 1 of 4 schedules wagon 2 at 0.2 s and wagon 3 at 0.4 s; wagons
     * ahead are untouched.
     */
    public void damageWithImpulse(final Vector2 impulse, MineWagon wagon) {
        int wagonIdx = wagons.indexOfObject(wagon);
        int delayIndex = 1;
        for (int i = wagonIdx + 1; i < wagons.count() && wagons.get(i).destroying == 0; i++) {
            wagons.get(i).destroyWithImpulse(impulse, 0.2f * delayIndex);
            delayIndex++;
        }
    }

    /**
     * Uses the last wagon still intact or pending (destroying < 2) and applies the endPositionX
     * formula to its index; moving left with wagon 2 last gives -375. With no such wagon the value
     * stays 0.
     */
    public void calculateSoundEndPosition() {
        soundEndPositionX = 0.0f;
        for (int i = wagons.count() - 1; i >= 0; i--) {
            if (wagons.get(i).destroying < 2) {
                soundEndPositionX = (direction == -1) ? -150.0f * (i + 0.5f) : 1080.0f + 150.0f * (i + 0.5f);
                break;
            }
        }
    }

    public void wagonDestroyed() {
        wagonsLeft--;
        calculateSoundEndPosition();
    }

    @Override
    public boolean iterateByDelta(float delta) {
        // Starting needs all four conditions at once: not yet moving, reactive balls, at least one
        // ball in play, and position.y at or above startPositionY plus the current level offset.
        if (!isMoving && levelInst().areBallsReactive() && levelInst().numberOfBallsInState(Enums.BallState.bsInPlay, true, false, null) > 0 && position.y >= startPositionY + levelInst().levelOffset) {
            isMoving = true;
            for (MineWagon w : wagons) {
                w.beginMoving();
            }
            // The sound exists only after this branch or a load of a moving train.
            soundInst = levelInst().soundInstHandler.newInstanceOfSound(levelInst().gameData.sounds.soundForKey("MineTrain-Moving"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
            soundInst.playSound();
        } else if (isMoving) {
            // Wagons move through their own Box2D velocities at this same speed; this keeps the
            // train's copy in step.
            position.x += direction * wagonSpeed * delta;
            if (wagonsLeft == 0) soundInst.stopSound();
            else {
                if ((direction == -1 && position.x <= soundEndPositionX) || (direction == 1 && position.x >= soundEndPositionX)) {
                    // Once past the last survivor's cut-off, this fade is requested again on every
                    // later frame.
                    soundInst.fadeOutOver(2.0f, 0.0f, false);
                }
            }
            // True marks the train as finished, when no wagon is left or the tail has passed
            // endPositionX.
            if (wagonsLeft == 0 || (direction == -1 && position.x <= endPositionX) || (direction == 1 && position.x >= endPositionX)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 m) {
    }



    @Override
    public void loadFromData(final NSData data, final IntRef offset) {
        // Fields are read in exactly the order saveToData writes them; wagons and wagonsLeft are
        // rebuilt in postLoadFromData.
        final NSData data_cpy = data;
        crystalFragmentSuffixGenerator = new RandomEventGenerator().initFromData(data, offset, new ExtendedRunnable<Object>() {
            @Override
            public Object callback(IntRef ref) {
                return data_cpy.getStringAtIndex(ref);
            }
        });

        direction = data.getBytes(direction, offset, F.sizeof(direction));
        startPositionY = data.getBytes(startPositionY, offset, F.sizeof(startPositionY));
        endPositionX = data.getBytes(endPositionX, offset, F.sizeof(endPositionX));
        wagonSpeed = data.getBytes(wagonSpeed, offset, F.sizeof(wagonSpeed));
        position = data.getBytes(position, offset, F.sizeof(position));
        isMoving = data.getBytes(isMoving, offset, F.sizeof(isMoving));
        // Sound playback state is not saved, so a moving train restarts its sound.
        if (isMoving) {
            soundInst = levelInst().soundInstHandler.newInstanceOfSound(levelInst().gameData.sounds.soundForKey("MineTrain-Moving"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
            soundInst.playSound();
        }
    }

    @Override
    public void saveToData(final NSMutableData data) {
        crystalFragmentSuffixGenerator.saveToData(data, new ExtendedRunnable<Object>() {
            @Override
            public void callback(Object param) {
                data.appendString(param);
            }
        });

        // The generator's strings come first, then the scalars; loadFromData depends on this
        // order.
        data.appendBytes(direction, F.sizeof(direction));
        data.appendBytes(startPositionY, F.sizeof(startPositionY));
        data.appendBytes(endPositionX, F.sizeof(endPositionX));
        data.appendBytes(wagonSpeed, F.sizeof(wagonSpeed));
        data.appendBytes(position, F.sizeof(position));
        final boolean isMoving_t = isMoving;
        data.appendBytes(isMoving_t, F.sizeof(isMoving_t));
    }

    @Override
    public void postLoadFromData(final NSData data, final IntRef offset) {
        // Wagons are stored as indices into levelInst().gameObjects and resolved in this later
        // phase. wagonsLeft is recounted from wagons not yet at state 2.
        wagons = new NSMutableArray<MineWagon>().initFromData(data, offset, levelInst().gameObjects);
        wagonsLeft = 0;
        for (MineWagon w : wagons) {
            if (w.destroying < 2) wagonsLeft++;
        }
        calculateSoundEndPosition();
    }

    @Override
    public void postSaveToData(NSMutableData data) {
        wagons.saveIndicesInArray(levelInst().gameObjects, data);
    }
}
