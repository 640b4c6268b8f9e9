package com.evvitro.games.brickbreaker.game.core.mission;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

/**
 * What a completed mission pays: a gold or key amount, or a gold multiplier (amount is the factor,
 * e.g. 2 doubles the level gold) lasting duration levels or seconds of play.
 */
public class MissionReward {
	public Enums.MissionRewardType type = Enums.MissionRewardType.getItem(0);
	public int amount;
	public int duration;		// -1 => instant reward
	public int durationLeft;


	public MissionReward initWithType(Enums.MissionRewardType aType, int anAmount, int aDuration) {
		type = aType;
		amount = anAmount;
		// durationLeft starts at the full duration; for an instant reward both are -1.
		duration = durationLeft = aDuration;
		return this;
	}

	public MissionReward initFromData(NSData data, IntRef ptr) {
		loadFromData(data, ptr);
		return this;
	}


	public void loadFromData(NSData data, IntRef ptr) {
		// The read order must match saveToData: type, amount, duration, durationLeft.
		type = Enums.MissionRewardType.getFromData(data, ptr);
		amount = data.getBytes(amount, ptr, F.sizeof(amount));
		duration = data.getBytes(duration, ptr, F.sizeof(duration));
		durationLeft = data.getBytes(durationLeft, ptr, F.sizeof(durationLeft));
	}

	/**
	 * Writes in the order loadFromData reads: the type as its value, then each int at its own
	 * size. Changing one of the two methods alone misreads every reward saved after it.
	 */
	public void saveToData(NSMutableData data) {
		data.appendBytes(type.value, F.sizeof(type.value));
		data.appendBytes(amount, F.sizeof(amount));
		data.appendBytes(duration, F.sizeof(duration));
		data.appendBytes(durationLeft, F.sizeof(durationLeft));
	}
}
