package com.evvitro.games.engine.user;

/**
 * String setting under "UD" plus its id, whose default is its initial value.
 */
public class STUserDataString extends STUserData {
    public String value;
    public String defaultValue;

    public STUserDataString(int id_, String name_, String value_) {
        super();
        id = id_;
        sid = "UD"+id;
        name = name_;
        value = value_;
        defaultValue = value_;

        STUserDataManager.userDataMap.put(sid, this);

        // Unlike the other entry types, this loads at construction, so the manager's preferences
        // must already be open. The commit that follows then applies any pending edits and marks
        // the entry committed.
        load();
        commit();
    }

    public void load() {
        super.load();
        value = STUserDataManager.loadString(sid, defaultValue);
    }

    /**
     * reload true re-reads tag and value from the active file.
     */
    public String get(boolean reload) {
        if (reload)
            load();
        return value;
    }

    public void save(boolean immediate) {
        super.save(immediate);
        STUserDataManager.save(sid, value, immediate);
    }

    public void set(String value_, boolean immediate) {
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
