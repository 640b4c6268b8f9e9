/*
 * Base class for one queued billing step. IAPManager calls execute, which marks the step busy and
 * runs the subclass's operation in a runnable posted through STMainActivity.onUiThread. The
 * subclass calls finish to let IAPManager remove it.
 */
package com.evvitro.games.engine.iap;

import com.evvitro.games.engine.app.ActivityRunnable;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;

public abstract class IAPTransaction {
    public String name;
    public boolean finished = false;
    public boolean busy = false;
    public IAPTransaction(String name) {
        this.name = name;
    }
    abstract public void operation(final STMainActivity activity, final IAPTransaction transaction);

    public IAPTransaction execute(final STMainActivity activity) {

        busy = true;
        final IAPTransaction transaction = this;
    STMainActivity.onUiThread(new ActivityRunnable() {
        @Override
        public void run() {
            // Exceptions from operation are caught and passed to D.error, and busy and finished
            // stay as they are.
            try {
                operation(activity, transaction);
            } catch (Exception e) {
                D.error(e);
            }
        }
    });
        return this;
    }
    @Override
    public String toString(){
        return name != null ? name : super.toString();
    }
    public void finish() {
        this.finished=true;
    }
}
