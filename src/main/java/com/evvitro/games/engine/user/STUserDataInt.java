package com.evvitro.games.engine.user;

/**
 * Integer setting whose key is a prefix plus its id. The constructor registers it in the manager's
 * map, and set and reset save both tag and value.
 */
public class STUserDataInt extends STUserData {
	public int value;
	public int defaultValue;

	public STUserDataInt(int id_, String name_, int value_, int defaultValue_) {
		this("UD", id_, name_, value_, defaultValue_);
	}
    /**
     * The prefix separates key spaces: prefix "AC" with id 5 gives key "AC5". An entry with an
     * equal key replaces this one in the map.
     */
    public STUserDataInt(String sidPrefix_, int id_, String name_, int value_, int defaultValue_) {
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
		value = STUserDataManager.loadInt(sid, defaultValue);
	}

	public void save(boolean immediate) {
		super.save(immediate);
		STUserDataManager.save(sid, value, immediate);
	}

	public void set(int value_, boolean immediate) {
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
