/*
 * Pool of SoundInst objects over a fixed-size array. getNew creates fresh instances, and needWarm
 * sets when the pool base should create more ahead of use, based on its free count, counter and
 * l1..l3 levels.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.lib.sound.SoundInst;

public class SoundInstPrewarmPool extends PrewarmedPool<SoundInst> {
	
	public SoundInstPrewarmPool(int cnt, String name) {
		super(new SoundInst[cnt], name);
	}

	@Override
	protected SoundInst getNew() {
		return new SoundInst();
	}

	@Override
	boolean needWarm() {
		return (this.free < l3 && this.counter == 10) || (this.free < l2 && this.counter == 5) || (this.free < l1 && this.counter == 2) || (this.free < 25) || (this.counter == 20);
	}
}
