/*
 * Forms one node of a path that bricks ride along. validateForPrevTrack turns the node's scene
 * neighbours into prevTrack and nextTrack, splitting a node with four neighbours in two so that
 * paths can cross. postLoad starts a TrackController from any node carrying "Track-" properties.
 * That controller walks the chain, fills trackPosition and trackLength, and stores itself in
 * controller, through which switch assignment is forwarded.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.util.FloatPoint;

public class Track extends OverlayImage implements SwitchableObject {
    static final FloatPoint fp1 = new FloatPoint();
    static final FloatPoint fp2 = new FloatPoint();
    /**
     * Orders scene objects by the x of their original position, with ties comparing as the same.
     * It writes into the shared fp1 and fp2, so both values are read before the next compare.
     */
    static NSComparator<SceneObject> comparator = new NSComparator<SceneObject>() {

        @Override
        public F.NSComparisonResult compare(SceneObject arg1, SceneObject arg2) {
            FloatPoint f1 = arg1.originalPosition(fp1);
            FloatPoint f2 = arg2.originalPosition(fp2);
            if (f1.x < f2.x) {
                return F.NSComparisonResult.NSOrderedAscending;
            }
            if (f1.x > f2.x) {
                return F.NSComparisonResult.NSOrderedDescending;
            }
            return F.NSComparisonResult.NSOrderedSame;
        }
    };

    public Track subTrack;
    public Track prevTrack;
    public Track nextTrack;

    public TrackLink linkToPrev;
    public TrackLink linkToNext;

    public TrackController controller;

    /**
     * These hold the distance from the path start to this node and the distance from this node to
     * nextTrack. TrackController fills both in.
     */
    public float trackPosition;
    public float trackLength;

    @Override
    public void postLoad() {
        super.postLoad();
        if (properties.hasKeyWithPrefix("Track-")) {
            TrackController c = new TrackController().initFromTrack(this);
            if (c != null) {
                levelInst().trackControllers.addObject(c);
            }
        }
    }

    @Override
    public void destroy() {
        // The split-off node is destroyed together with this one.
        if (subTrack != null) {
            subTrack.destroy();
        }
        controller = null;
        super.destroy();
    }

    public boolean validateForPrevTrack(Track aPrevTrack) {
        int c = allObjectNeighbours().count();

        // Four neighbours mean two paths cross here, so a copy of this node takes two of them and
        // this node keeps the other two.
        if (c == 4) {
            //create subtrack
            subTrack = (Track) new Track().initWithTemplate(objectTemplate, levelInst());
            subTrack.copyFrom(this);

            NSArray<SceneObject> objs = allObjectNeighbours().allObjects().sortedArrayUsingComparator(comparator);
            int ipfactor = 0;
            // With the neighbours sorted by x as A, B, C, D, a previous node at B or C sets
            // ipfactor to 2, so D and A move to the copy. Otherwise B and C move. Either way the
            // previous node stays linked to this node.
            if (aPrevTrack != null && (objs.get(1) == aPrevTrack || objs.get(2) == aPrevTrack)){
                ipfactor = 2;
            }

            SceneObject so1 = objs.get((1 + ipfactor) % 4);
            SceneObject so2 = objs.get((2 + ipfactor) % 4);

            allObjectNeighbours().removeObject(so1);
            so1.allObjectNeighbours().removeObject(this);
            allObjectNeighbours().removeObject(so2);
            so2.allObjectNeighbours().removeObject(this);

            subTrack.allObjectNeighbours().addObject(so1);
            so1.allObjectNeighbours().addObject(subTrack);
            subTrack.allObjectNeighbours().addObject(so2);
            so2.allObjectNeighbours().addObject(subTrack);
        }
        // c still holds the count from before any split, so a node with one neighbour keeps
        // nextTrack null and marks an end of an open path. The controller later calls reverse if
        // prev and next come out swapped.
        NSArray<SceneObject> neighbours = allObjectNeighbours().allObjects();
        prevTrack = (Track) neighbours.get(0);
        nextTrack = c>1?(Track) neighbours.get(1):null;
        return true;
    }

    public void reverse() {
        Track tmpTrack = prevTrack;
        prevTrack = nextTrack;
        nextTrack = tmpTrack;
    }

    @Override
    public boolean isSwitchable() {
        return properties.intForKey("Object-Switchable", 1) != 0;
    }

    @Override
    public NSArray<SwitchableObject> assignSwitchController(SwitchController switchController) {
        if (controller != null) {
            return controller.assignSwitchController(switchController);
        }
        return new NSArray<SwitchableObject>();
    }

    @Override
    public void switchStateDidChange() {

    }
}
