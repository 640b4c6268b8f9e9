/*
 * Records one source of a level's gold multiplier. A difficulty source stores difficulty + 1 and
 * its name (difficulty 2 gives 3), a mission source stores the reward amount and the reward, and a
 * gift stores 0 and the object.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.mission.MissionReward;

public class LevelGoldMultiplier {
	public Enums.LevelGoldMultiplierType type;
	public int value;
	public Object object;

	public LevelGoldMultiplier() {
		type = Enums.LevelGoldMultiplierType.getItem(0);
	}

	public LevelGoldMultiplier initWithType(Enums.LevelGoldMultiplierType _type, Object _object) {
		type = _type;
		
		switch (type) {
			case lgmCampaignDifficulty:
				value = ((LevelInst)_object).difficulty + 1;
				object = Core.campaignDifficultyNames[((LevelInst)_object).difficulty];
				break;
			case lgmMission:
				value = ((MissionReward)_object).amount;
				object = _object;
				break;
			case lgmGift:
				value = 0;
				object = _object;
				break;
			// Any other type leaves value and object as they were.
			default:
				break;
		}
		
		return this;
	}
}
