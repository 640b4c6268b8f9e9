package com.evvitro.games.engine.user;

/**
 * Long setting keyed by a prefix plus its id and registered in the manager's map on construction.
 * set and reset save both the tag and the value.
 */
public class STUserDataLong extends STUserData {
	public long value;
	public long defaultValue;

	public STUserDataLong(int id_, String name_, int value_, int defaultValue_) {
		this("UD", id_, name_, value_, defaultValue_);
	}
    /**
     * Starting values arrive as int and widen to long, so values beyond the int range must go
     * through set.
     */
    public STUserDataLong(String sidPrefix_, int id_, String name_, int value_, int defaultValue_) {
        super();
        id = id_;
        sid = sidPrefix_+id;
        name = name_;
        value = value_;
        defaultValue = defaultValue_;
        STUserDataManager.userDataMap.put(sid, this);
    }
	public void load() {
		super.load();
		value = STUserDataManager.loadLong(sid, defaultValue);
	}

	public void save(boolean immediate) {
		super.save(immediate);
		STUserDataManager.save(sid, value, immediate);
	}

	public void set(long value_, boolean immediate) {
		value = value_;
		save(immediate);
	}

	public void reset(boolean immediate) {
		value = defaultValue;
		save(immediate);
	}

    public String toString() {
        return name+"="+value+" ("+tag+")";
    }
}
