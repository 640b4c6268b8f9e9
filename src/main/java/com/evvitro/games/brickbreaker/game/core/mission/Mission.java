package com.evvitro.games.brickbreaker.game.core.mission;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

/**
 * One mission: an objective to reach objectiveAmount times and the reward paid for it. Daily and
 * weekly missions run from the day they were given (startDay, days counted from the 4:00 local
 * boundary like the launch bonus) for dayCount days; ad-hoc missions last for the next level.
 */
public class Mission {
	/**
	 * Defaults are the first constants, mtAdHoc and motFinishLevels.
	 */
	public Enums.MissionType type = Enums.MissionType.getItem(0);
	public Enums.MissionObjectiveType objectiveType = Enums.MissionObjectiveType.getItem(0);
	public int objectiveDetail;		// percentage added to the grinder speed for motFinishLevelWithFasterGrinder
	public int objectiveAmount;
	public int objectiveAmountDone;
	public int prevObjectiveAmountDone;
	public MissionReward reward;
	public int startDay;
	public int dayCount;


	public Mission initWithType(Enums.MissionType aType, Enums.MissionObjectiveType anObjectiveType, int anObjectiveDetail, int anObjectiveAmount, MissionReward aReward, int aStartDay, int aDayCount) {
		type = aType;
		objectiveType = anObjectiveType;
		objectiveDetail = anObjectiveDetail;
		objectiveAmount = anObjectiveAmount;
		objectiveAmountDone = prevObjectiveAmountDone = 0;
		reward = aReward;
		startDay = aStartDay;
		dayCount = aDayCount;
		return this;
	}

	public Mission initFromData(NSData data, IntRef ptr) {
		loadFromData(data, ptr);
		return this;
	}


	public boolean isCompleted() {
		// An objectiveAmount of 0 or less counts as completed from the start.
		return objectiveAmountDone >= objectiveAmount;
	}

	/**
	 * Ad-hoc missions never expire by time.
	 */
	public boolean isExpiredOnDay(int currentDay) {
		// Expires at the start of day startDay + dayCount: started on day 10 for 7 days, it
		// expires on day 17.
		return type != Enums.MissionType.mtAdHoc && currentDay >= startDay + dayCount;
	}

	/**
	 * Seconds until the mission expires, -1 for ad-hoc missions.
	 */
	public double timeLeft() {
		if (type == Enums.MissionType.mtAdHoc) {
			return -1;
		}
		// The expiry instant is (startDay + dayCount) * 86400 + dayResetOffset on MissionManager's
		// clock; once that is past, 0 is returned, never a negative.
		return Math.max((startDay + dayCount) * 86400.0 + Core.dayResetOffset - MissionManager.currentTime(), 0.0);
	}

	/**
	 * A completed periodic mission keeps its slot only until the next day boundary, when a new one
	 * can be given in its place.
	 */
	public void timeElapsed() {
		// Started on day 10 for 7 days and completed on day 12, dayCount drops to 3, so it expires
		// on day 13; a dayCount that is already shorter is kept.
		dayCount = Math.min(dayCount, MissionManager.currentDay() + 1 - startDay);
	}

	/**
	 * After this, objectiveAmountDone - prevObjectiveAmountDone is the progress made since the
	 * call.
	 */
	public void objectiveAmountDoneIterated() {
		prevObjectiveAmountDone = objectiveAmountDone;
	}

	/**
	 * Adds progress, capped at objectiveAmount. Returns true when this completes the mission.
	 */
	public boolean addObjectiveAmount(int amount) {
		// Zero or negative amounts, and further progress on a completed mission, are ignored, so
		// true is returned only once.
		if (isCompleted() || amount <= 0) {
			return false;
		}
		objectiveAmountDone = Math.min(objectiveAmountDone + amount, objectiveAmount);
		return isCompleted();
	}

	/**
	 * For objectives that are a single best value (depth, streak length). Returns true when this
	 * completes the mission.
	 */
	public boolean reachObjectiveAmount(int amount) {
		// A value not above the current best changes nothing.
		if (isCompleted() || amount <= objectiveAmountDone) {
			return false;
		}
		objectiveAmountDone = Math.min(amount, objectiveAmount);
		return isCompleted();
	}


	public void loadFromData(NSData data, IntRef ptr) {
		// The read order must match saveToData.
		type = Enums.MissionType.getFromData(data, ptr);
		objectiveType = Enums.MissionObjectiveType.getFromData(data, ptr);
		objectiveDetail = data.getBytes(objectiveDetail, ptr, F.sizeof(objectiveDetail));
		objectiveAmount = data.getBytes(objectiveAmount, ptr, F.sizeof(objectiveAmount));
		// prevObjectiveAmountDone is not saved and is restored equal to objectiveAmountDone.
		prevObjectiveAmountDone = objectiveAmountDone = data.getBytes(objectiveAmountDone, ptr, F.sizeof(objectiveAmountDone));
		startDay = data.getBytes(startDay, ptr, F.sizeof(startDay));
		dayCount = data.getBytes(dayCount, ptr, F.sizeof(dayCount));
		reward = new MissionReward().initFromData(data, ptr);
	}

	/**
	 * Layout: type and objectiveType as one byte each, then the five ints in field order, then the
	 * reward; prevObjectiveAmountDone is not written.
	 */
	public void saveToData(NSMutableData data) {
		data.appendBytes(type.value, F.sizeof(type.value));
		data.appendBytes(objectiveType.value, F.sizeof(objectiveType.value));
		data.appendBytes(objectiveDetail, F.sizeof(objectiveDetail));
		data.appendBytes(objectiveAmount, F.sizeof(objectiveAmount));
		data.appendBytes(objectiveAmountDone, F.sizeof(objectiveAmountDone));
		data.appendBytes(startDay, F.sizeof(startDay));
		data.appendBytes(dayCount, F.sizeof(dayCount));
		reward.saveToData(data);
	}
}
