/*
 * One weighted row of the gift table in GiftManager.generateGift, giving type, required mode,
 * amount, duration and weight.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;

public class GiftParams {
	public Enums.GiftType type;
	public Enums.GameMode requiredGameMode;	// gmGlobal => global
	/**
	 * When false, the row is excluded until a first gift is collected.
	 */
	public boolean isStarter;
	public int rewardAmount;	// -1 => none
	public int rewardDuration;	// -1 => instant reward
	public float probability;
	
	public GiftParams(Enums.GiftType aType, Enums.GameMode aRequiredGameMode, boolean aIsStarter, int aRewardAmount, int aRewardDuration, float aProbability) {
		type = aType;
		requiredGameMode = aRequiredGameMode;
		isStarter = aIsStarter;
		rewardAmount = aRewardAmount;
		rewardDuration = aRewardDuration;
		probability = aProbability;
	}
}
