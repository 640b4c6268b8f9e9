/*
 * Integer user-data entry stored under an "AC"-prefixed key. Its progress changes go through the
 * inherited set, which saves, and its completed flag changes only when evaluate runs an optional
 * condition callback.
 */
package com.evvitro.games.engine.user;

public class STAchievement extends STUserDataInt {
    STConditonCallback condition = null;
    boolean completed = false;
    boolean submitted = false;
    public STAchievement(int id_, String name_, int value_, int defaultValue_) {
        super("AC", id_, name_, value_, defaultValue_);
    }
    public boolean isComplete() {
        if (this.completed) {
            return true;
        }
        return false;
    }
    /**
     * Adds to the current value, so a negative amount lowers it.
     */
    public void incProgress(int value_, boolean commit_) {
        this.set(this.value + value_, commit_);
    }
    public void setProgress(int value_, boolean commit_) {
        this.set(value_, commit_);
    }
    public void setCondition(STConditonCallback callback_) {
        condition = callback_;
    }
    public float getProgress() {
        return 0;
    }
    /**
     * Without a condition, the last completed value is returned unchanged, so it stays false until
     * a callback is set.
     */
    public boolean evaluate(boolean notify_, boolean immediate_) {
        if (this.condition != null) {
            completed = this.condition.evaluate();
        }
        return completed;
    }
}
