/*
 * Drives one on/off switch set up from a scene object's properties, and passes each state change
 * on to the switchable objects wired to it. Setup reads the initial state and timing. It then
 * walks the connectors that start at the source's position and collects the switchables lying on
 * connector segments, handing each of them this controller. Each frame, iterateByDelta counts down
 * delayIteration and flips state in one of two ways: on a fixed off/on cycle (continuous), or back
 * again after an auto-switch-back delay that follows setDesiredState. It also eases the alphas
 * that drawLights uses, and saves and restores its runtime fields in a fixed byte order.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Iterator;

public class SwitchController {
    public SceneObject sourceObject;
    public NSMutableArray<SwitchableObject> switchables;
    
    public boolean state;
    public boolean active;
    /**
     * Time left before the next automatic flip. In a non-continuous switch, zero means no
     * countdown is pending, and only then can setDesiredState act.
     */
    public float delayIteration;
    public float alpha;
    public float iteration;
    private boolean desiredState;
    public float desiredStateIteration;
    public float desiredStateAlpha;
    /**
     * Part of the last iterateByDelta step spent in the on state, corrected when a flip happens
     * inside the step.
     */
    public float lastOnStateIterationDelta;
    
    public boolean continuousSwitch;
    /**
     * In a continuous switch, index 0 is the off length and index 1 the on length (picked by state
     * ? 1 : 0), and indexes 2 and 3 are start offsets normalised at setup. In a non-continuous
     * switch, index 0 holds the auto-switch-back delay, and a negative value stops iteration
     * entirely.
     */
    public float[] delayIterationLength = new float[4];
    
    /**
     * Falls back to defaultValue for objects that have no controller.
     */
    public static float getIterationDelta(float defaultValue, SwitchController controller){
        return (controller != null) ? controller.lastOnStateIterationDelta : defaultValue;
    }

    public SwitchController initFromSourceObject(SceneObject sourceObject, boolean frozenByDefault){
        this.sourceObject = sourceObject;
        switchables = (new NSMutableArray<SwitchableObject>()).init();
        // A missing key counts as on, since the default is 1.
        state = (this.sourceObject.properties.intForKey("Switch-InitialState", 1) != 0);
        desiredState = state;
        
        this.sourceObject.properties.copyFloatArrayForKey("Switch-ContinuousSwitchDelay", delayIterationLength, 4);
        // Both phase lengths must be positive; otherwise the switch changes only on request.
        continuousSwitch = (delayIterationLength[0] > 0 && delayIterationLength[1] > 0);
        if (continuousSwitch){
            // Subtracting the common minimum leaves at most one offset nonzero. Offset 3 is then
            // wrapped into one full period, and offset 2 lengthens the first phase.
            float minValue = M.MIN(delayIterationLength[2], delayIterationLength[3]);
            delayIterationLength[2] -= minValue;
            delayIterationLength[3] -= minValue;
            delayIterationLength[3] = M.fmodf(delayIterationLength[3], delayIterationLength[0] + delayIterationLength[1]);
            // Example: off 2, on 3, offsets 1 and 4, initially on. The offsets become 0 and 3 and
            // the first on phase is 3, so the loop uses it all up, flips to off and leaves
            // delayIteration at 2.
            delayIteration = delayIterationLength[state ? 1 : 0] + delayIterationLength[2];
            // Advance through whole switch periods until the start offset is used up
            while (delayIterationLength[3] > 0) {
                if (delayIterationLength[3] < delayIterationLength[state ? 1 : 0]){
                    delayIteration -= delayIterationLength[3];
                    delayIterationLength[3] = 0;
                    break;
                } else {
                    delayIterationLength[3] -= delayIterationLength[state ? 1 : 0];
                    state = !state;
                    // A new phase starts at its plain length, without offset 2.
                    delayIteration = delayIterationLength[state ? 1 : 0];
                }
            }
        } else {
            delayIteration = 0;
        }
        active = true;

        alpha = state ? 1 : 0;
        iteration = alpha;
        desiredStateAlpha = alpha;
        
        if (!continuousSwitch){
            // Slot 0 is reused for the auto-switch-back delay; zero means the switch never returns
            // on its own.
            delayIterationLength[0] = this.sourceObject.properties.floatForKey("Switch-AutoSwitchBackDelay");
        }
        

        // Only the first connector sharing the source's position seeds the search; the loop below
        // grows this list as it visits neighbours.
        NSMutableArray<Connector> connectors = (new NSMutableArray<Connector>()).init();
        for (Iterator<SceneObject> i = sourceObject.scene.objects.iterator(); i.hasNext();) {
            SceneObject p = i.next();
            if (p instanceof Connector) {
                if (p.hasSamePositionAs(sourceObject)) {
                    Connector connector = (Connector)p;
                    connectors.addObject(connector);
                    break;
                }
            }
        }

        // A switchable source that is not itself a switch is controlled too, along with whatever
        // switchables it returns.
        if (this.sourceObject instanceof SwitchableObject && !(this.sourceObject instanceof SwitchObject)) {
            NSArray<SwitchableObject> pSwitchables = ((SwitchableObject)this.sourceObject).assignSwitchController(this);
            if (pSwitchables != null) {
                switchables.addObjectsFromArray(pSwitchables);
            }
        }
        if (connectors.count() > 0) {
            NSMutableArray<SwitchableObject> tempSwitchableHolder = (new NSMutableArray<SwitchableObject>()).initWithCapacity(10); 
            // Iterates by index so that connectors appended during the loop are visited as well,
            // walking the whole connected network; containsObject keeps each connector listed
            // once.
            for (int j = 0; j < connectors.count(); j++) {
                Connector c = connectors.get(j);
                if (!c.validate()){
                    // An invalid connector aborts setup with null before any connector is given
                    // this controller.
                    return null;
                }
                for (SceneObject neighbour : c.allObjectNeighbours()) {
                    if (!connectors.containsObject(neighbour)) {
                        connectors.addObject((Connector) neighbour);
                    }
                    FloatPoint p1 = neighbour.position;
                    FloatPoint p2 = c.position;
                    // Unit direction from the neighbour to this connector; p3Len keeps the segment
                    // length.
                    FloatPoint p3 = P.FP.next((p2.x - p1.x), (p2.y - p1.y));
                    float p3Len = M.hypotf(p3.x, p3.y);
                    p3.x /= p3Len;
                    p3.y /= p3Len;
                    for (Iterator<SceneObject> i = c.scene.objects.iterator(); i.hasNext();) {
                        SceneObject p = i.next();
                        if (p instanceof SwitchableObject && !(p instanceof SwitchObject)) {
                            SwitchableObject switchable = (SwitchableObject)p;
                            if (!switchable.isSwitchable()){
                                continue;
                            }
                            FloatPoint oPosition = p.originalPosition(P.FP.next());
                            // A cheap bounding-box test against the segment endpoints runs before
                            // the exact projection.
                            if (Util.inRange(oPosition.x, p1.x, p2.x) && Util.inRange(oPosition.y, p1.y, p2.y)) {
                                FloatPoint o3 = Util.FloatPointProjectOrthogonal(P.FP.next(), P.FloatPointMake_P_N(oPosition.x - p1.x, oPosition.y - p1.y), p3);
                                // The object must project within the segment length with zero
                                // offset across it, so it lies on the segment.
                                if (Util.inRange(o3.x, 0, p3Len) && Util.isZeroF(o3.y)) {
                                    // A switchable lying on several segments is collected once.
                                    if (!tempSwitchableHolder.containsObject(p)) {
                                        tempSwitchableHolder.addObject(switchable);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Controllers are assigned only after the walk, so each collected object gets one
            // call.
            for (Iterator<SwitchableObject> i = tempSwitchableHolder.iterator(); i.hasNext();) {
                SwitchableObject p = i.next();
                NSArray<SwitchableObject> pSwitchables = p.assignSwitchController(this);
                switchables.addObjectsFromArray(pSwitchables);
            }
        }

        // Every visited connector, not just the first, points back to this controller.
        for (Iterator<Connector> i = connectors.iterator(); i.hasNext();) {
            Connector p = i.next();
            p.controller = this;
        }
        return this;
    }

    public SwitchController initFromSwitchObject(SwitchObject switchObject){
        this.initFromSourceObject((SceneObject)switchObject, true);
        return this;
    }
    public SwitchController initFromSwitchableObject(SwitchableObject switchableObject){
        this.initFromSourceObject((SceneObject)switchableObject, false);
        // A zero auto-switch-back delay becomes -1, which makes iterateByDelta return at once.
        if (delayIterationLength[0] == 0){
            delayIterationLength[0] = -1;
        }
        return this;
    }

    /**
     * Restarts the pulse phase and sets the light fully on or off, then tells a switch source.
     */
    public void desiredStateDidChange(){
        desiredStateIteration = 0;
        desiredStateAlpha = desiredState ? 1 : 0;
        if (sourceObject instanceof SwitchObject){
            ((SwitchObject)sourceObject).switchDesiredStateDidChange();
        }
    }
    
    /**
     * Runs when a countdown crosses zero, so delayIteration holds a zero or negative overshoot.
     * Leaving the on state adds the negative overshoot to the on-time; entering it takes the
     * overshoot itself. Example: off, step 0.5, 0.2 left gives -0.3, so 0.3 counts as on. The
     * correction then sets the next countdown: the next phase length when continuous, otherwise
     * -delayIteration, which lands it on exactly zero.
     */
    public void switchStateWithDelayIterationCorrection(float delayIterationCorrection){
        if (state) {
            lastOnStateIterationDelta += delayIteration;
        } else {
            lastOnStateIterationDelta = -delayIteration;
        }
        desiredState = state = !state;
        delayIteration += delayIterationCorrection;
        desiredStateDidChange();
        for (Iterator<SwitchableObject> i = switchables.iterator(); i.hasNext();) {
            SwitchableObject p = i.next();
            p.switchStateDidChange();
        }
    }

    public void setDesiredState(boolean desiredState) {
        // Requests are dropped if nothing changes, if inactive, if the switch is continuous, or
        // while a countdown is pending.
        if (desiredState != this.desiredState && active && !continuousSwitch && delayIteration == 0) {
            if (((sourceObject instanceof SwitchObject) && !((SwitchObject)sourceObject).isFrozen()) || !(sourceObject instanceof SwitchObject)) {
                this.desiredState = desiredState;
                desiredStateDidChange();
                setStateToDesiredState();
            }
        }
    }
    public void setStateToDesiredState() {
        state = desiredState;
        desiredStateAlpha = state ? 1 : 0;
        // One-time switches deactivate instead of starting the auto-switch-back countdown, so they
        // never flip again.
        if (sourceObject.properties.intForKey("Switch-OneTimeOnly") == 0) {
            delayIteration = delayIterationLength[0];
        } else {
            active = false;
        }
        for (Iterator<SwitchableObject> i = switchables.iterator(); i.hasNext();) {
            SwitchableObject p = i.next();
            p.switchStateDidChange();
        }
    }
    public void disable(){
        active = false;
    }

    public void iterateByDelta(float deltaIteration){
        // A negative slot 0 freezes the controller completely, easing included.
        if (delayIterationLength[0] < 0) {
            return;
        }
        // Reset every step; switchStateWithDelayIterationCorrection adjusts it if a flip happens
        // within this step.
        lastOnStateIterationDelta = state ? deltaIteration : 0;
        if (active){
            if (((sourceObject instanceof SwitchObject) && !((SwitchObject)sourceObject).isFrozen()) || !(sourceObject instanceof SwitchObject)) {
                if (continuousSwitch){
                    delayIteration -= deltaIteration;
                    if (delayIteration <= 0){
                        // The index is read before the flip, so an on switch passes the off length
                        // and an off switch the on length, which is the phase about to start.
                        switchStateWithDelayIterationCorrection(delayIterationLength[state ? 0 : 1]);
                    }
                } else {
                    if (delayIteration > 0) {
                        delayIteration -= deltaIteration;
                        if (delayIteration <= 0) {
                            // Passing the overshoot brings delayIteration back to exactly zero.
                            switchStateWithDelayIterationCorrection(-delayIteration);
                        }
                    }
                    // Applies a differing desired state once no countdown remains.
                    if (state != desiredState && delayIteration == 0) {
                        setStateToDesiredState();
                    }
                }
            }
        }
        
        if (active && delayIteration > 0) {
            // One desiredStateIteration cycle takes 1.4 units and |cos| peaks twice in it, so the
            // light pulses every 0.7 units: between 0.6 and 1 while on, and between 0 and 0.4
            // while off.
            desiredStateIteration = M.fmodf(desiredStateIteration + deltaIteration / 1.4f, 1);
            float pulse = M.fabsf(M.cosf(desiredStateIteration * 6.2831855f)) * 0.4f;
            desiredStateAlpha = state ? pulse + 0.6f : 0.4f - pulse;
        }
        
        // The eased alpha follows desiredState over 0.35 units each way, rising with
        // bubbleUpInterval and falling along a quarter sine.
        if (desiredState && iteration < 1) {
            iteration = M.MIN(iteration + deltaIteration / 0.35f, 1);
            alpha = Util.bubbleUpInterval(iteration);
        } else if (!desiredState && iteration > 0) {
            iteration = M.MAX(iteration - deltaIteration / 0.35f, 0);
            alpha = M.sinf(iteration * 1.5707964f);
        }
    }

    public void drawLights(FrameGroup frameGroup) {
        // Frame 0 marks an active switch; frame 1 is the light, drawn at desiredStateAlpha.
        if (active){
            frameGroup.frames.get(0).draw();
        }
        if (desiredStateAlpha == 1) {
            frameGroup.frames.get(1).draw();
        } else if (desiredStateAlpha > 0) {
            // Expects the scene to be a LevelInst; the global tint is restored after the faded
            // draw.
            LevelInst levelInst = (LevelInst)sourceObject.scene;
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, desiredStateAlpha);
            frameGroup.frames.get(1).draw();
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        }
    }

    /**
     * Reads the same eight fields in the order saveToData writes them, and ref advances past each
     * one, so the two orders must stay equal. Timing configuration is not stored.
     */
    public void loadFromData(NSData data, IntRef ref) {
        desiredState = data.getBytes(desiredState, ref, F.sizeof(desiredState));
        state = data.getBytes(state, ref, F.sizeof(state));
        active = data.getBytes(active, ref, F.sizeof(active));
        delayIteration = data.getBytes(delayIteration, ref, F.sizeof(delayIteration));
        desiredStateIteration = data.getBytes(desiredStateIteration, ref, F.sizeof(desiredStateIteration));
        desiredStateAlpha = data.getBytes(desiredStateAlpha, ref, F.sizeof(desiredStateAlpha));
        iteration = data.getBytes(iteration, ref, F.sizeof(iteration));
        alpha = data.getBytes(alpha, ref, F.sizeof(alpha));
    }
    public void saveToData(NSMutableData data) {
        data.appendBytes(desiredState, F.sizeof(desiredState));
        data.appendBytes(state, F.sizeof(state));
        data.appendBytes(active, F.sizeof(active));
        data.appendBytes(delayIteration, F.sizeof(delayIteration));
        data.appendBytes(desiredStateIteration, F.sizeof(desiredStateIteration));
        data.appendBytes(desiredStateAlpha, F.sizeof(desiredStateAlpha));
        data.appendBytes(iteration, F.sizeof(iteration));
        data.appendBytes(alpha, F.sizeof(alpha));
    }

    public boolean desiredState() {
        return desiredState;
    }
    
}
