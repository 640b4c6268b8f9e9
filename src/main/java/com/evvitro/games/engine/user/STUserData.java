/*
 * Base for one persisted setting. It keeps a space-separated tag string under the key sid plus
 * "tag", and two flags record whether the in-memory state matches storage. Subclasses set sid in
 * their constructors, then extend load and save to handle their own value.
 */
package com.evvitro.games.engine.user;

public abstract class STUserData {
    public int id;
    public String name;
    public String sid;
    boolean snycronized = false;
    boolean committed = false;
    public String tag = "";

    public abstract void reset(boolean immediate);

    public void commit() {
        STUserDataManager.commit();
        committed = true;
    }

    /**
     * Substring match: with tag "red blue", isTagged("re") is true.
     */
    public boolean isTagged(String tag_) {
        return tag.contains(tag_);
    }

    public void setTag(String tag_, boolean immediate) {
        tag = tag_;
        snycronized = false;
        committed = false;
        save(immediate);
    }

    /**
     * A space is prepended even to an empty tag, so appending "a" to "" gives " a".
     */
    public void appendTag(String tag_, boolean immediate) {
        if (!isTagged(tag_)) {
            tag += " " + tag_;
            snycronized = false;
            committed = false;
            save(immediate);
        }
    }

    public void removeTag(String tag_, boolean immediate) {
        // replaceAll treats tag_ as a regular expression and strips every match, including matches
        // inside longer tags.
        tag = tag.replaceAll(tag_, "").trim();
        snycronized = false;
        committed = false;
        save(immediate);
    }

    /**
     * Reads from whichever preferences file the manager currently has open.
     */
    public void load() {
        tag = STUserDataManager.loadString(sid + "tag", "");
        snycronized = true;
        committed = true;
    }

    public void save(boolean immediate) {
        STUserDataManager.save(sid + "tag", tag, immediate);
        snycronized = false;
        if (immediate) {
            committed = false;
        }
    }
}
