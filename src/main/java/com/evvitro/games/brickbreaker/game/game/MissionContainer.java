/*
 * Wraps a mission for display, with its list position and a progress animation. initWithMission
 * sets the completion flag and starts the animation when progress rose since the previous amount.
 * iterateByDelta runs the animation for 0.7 seconds, then calls objectiveAmountDoneIterated on the
 * mission.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.mission.Mission;
import com.evvitro.games.engine.core.M;

public class MissionContainer {
    public Mission mission;
    public int isCompleted;
    public boolean isNew;
    public float objectiveIteration;
    public Enums.MissionType timeLeftIndicatorType;
    public float oldIndex;
    public float newIndex;

    public MissionContainer() {
        timeLeftIndicatorType = Enums.MissionType.getItem(0);
    }

    public MissionContainer initWithMission(Mission _mission, Enums.MissionType _timeLeftIndicatorType) {
        mission = _mission;
        timeLeftIndicatorType = _timeLeftIndicatorType;

        oldIndex = -1.0f;
        // 2 when the objective is fully done, otherwise 0.
        isCompleted = (mission != null && mission.objectiveAmountDone == mission.objectiveAmount ? 2 : 0);
        // A small nonzero value marks the animation as running, because iterateByDelta treats 0 as
        // idle.
        objectiveIteration = (mission != null && mission.objectiveAmountDone > mission.prevObjectiveAmountDone ? 0.001f : 0.0f);

        return this;
    }

    /**
     * Equal when both hold the same mission instance and the same indicator type.
     */
    public boolean isEqual(Object obj) {
        if (obj instanceof MissionContainer) {
            MissionContainer container = (MissionContainer) obj;
            if (container.mission == mission && container.timeLeftIndicatorType == timeLeftIndicatorType) {
                return true;
            }
        }
        return false;
    }

    public float positionAtIteration(float iteration) {
        // Interpolates from oldIndex to newIndex; the lerp is skipped when the two indices are
        // identical.
        return (newIndex == oldIndex ? newIndex : M.lerp(oldIndex, newIndex, iteration));
    }

    public boolean iterateByDelta(float delta) {
        if (objectiveIteration == 0.0f) {
            return false;
        }

        objectiveIteration = M.MIN(objectiveIteration + delta / 0.7f, 1.0f);

        if (objectiveIteration == 1.0f) {
            objectiveIteration = 0.0f;
            if (mission != null) {
                mission.objectiveAmountDoneIterated();
            }
            return false;
        }
        return true;
    }
}
