package com.evvitro.games.engine.user;

/**
 * Float setting stored natively under "UD" plus its id. The constructor registers it in the
 * manager's map for the bulk load, save and reset passes, and set and reset save the tag too.
 */
public class STUserDataFloat extends STUserData {
	public float value;
	public float defaultValue;

	public STUserDataFloat(int id_, String name_, float value_, float defaultValue_) {
		super();
        id = id_;
        sid = "UD"+id;
		name = name_;
		value = value_;
		defaultValue = defaultValue_;
		STUserDataManager.userDataMap.put(sid, this);
	}

	public void load() {
		super.load();
		value = STUserDataManager.loadFloat(sid, defaultValue);
	}

	public void save(boolean immediate) {
		super.save(immediate);
		STUserDataManager.save(sid, value, immediate);
	}

	/**
	 * reload true re-reads tag and value from the active file.
	 */
	public float get(boolean reload) {
		if (reload)
			load();
		return value;
	}

	public void set(float value_, boolean immediate) {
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
