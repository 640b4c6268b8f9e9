package com.evvitro.games.engine.user;

/**
 * Double setting kept in preferences as a decimal string, since the manager converts on save and
 * in loadDouble. The constructor registers it by its "UD"-prefixed key, and set and reset both
 * save.
 */
public class STUserDataDouble extends STUserData {
	public double value;
	public double defaultValue;

	public STUserDataDouble(int id_, String name_, double value_, double defaultValue_) {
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
		value = STUserDataManager.loadDouble(sid, defaultValue);
	}

	public void save(boolean immediate) {
		super.save(immediate);
		STUserDataManager.save(sid, value, immediate);
	}

	/**
	 * reload true re-reads the stored string before returning.
	 */
	public double get(boolean reload) {
		if (reload)
			load();
		return value;
	}

	public void set(double value_, boolean immediate) {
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
