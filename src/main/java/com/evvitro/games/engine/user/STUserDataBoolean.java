package com.evvitro.games.engine.user;

/**
 * Boolean setting stored under "UD" plus its id. The constructor registers it in the manager's
 * map, so loadAll, saveAll and resetAll reach it. Every set and reset saves both tag and value,
 * and immediate true applies the edit at once.
 */
public class STUserDataBoolean extends STUserData {
	public boolean value;
	public boolean defaultValue;

	public STUserDataBoolean(int id_, String name_, boolean value_, boolean defaultValue_) {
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
		value = STUserDataManager.loadBoolean(sid, defaultValue);
	}

	/**
	 * reload true first re-reads tag and value from the active file.
	 */
	public boolean get(boolean reload) {
		if (reload)
			load();
		return value;
	}

	public void save(boolean immediate) {
		super.save(immediate);
		STUserDataManager.save(sid, value, immediate);
	}

	public void set(boolean value_, boolean immediate) {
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
