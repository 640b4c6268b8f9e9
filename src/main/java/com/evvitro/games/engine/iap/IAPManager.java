/*
 * Queues in-app purchase transactions and runs them one at a time against the billing client held
 * by STMainActivity. Callers add work with addNewTransationUI, and repeated update calls drive the
 * queue. About once per accumulated unit of delta, update drops a finished head and executes the
 * next one, or starts a connection while billing is not ready. The billing callbacks share the
 * static flags: they set readiness, clear connecting and can turn the queue off.
 */
package com.evvitro.games.engine.iap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.ActivityRunnable;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;

import java.util.ArrayList;
import java.util.List;

public class IAPManager {
    public static List<IAPTransaction> transactions = new ArrayList<IAPTransaction>();
    public static boolean iapIsReady = false;
    public static boolean connecting = false;
    /**
     * update does nothing until this is true, and the only place here that sets it true is the
     * successful setup callback.
     */
    public static boolean enabled = false;

    public static float updateFrequency = 0.f;

    public static void update(float delta) {

        if(!enabled) return;

        // The timer keeps growing while the queue is empty, so a transaction added after a quiet
        // spell is handled on the next call; at 0.016 per call the check passes about every 63
        // calls.
        updateFrequency+=delta;
        if(transactions.size() > 0 && updateFrequency >1 ) {
            updateFrequency=0;
            if (iapIsReady) {
                // A head stays in place until finish sets finished, and busy keeps it from being
                // executed again while its operation is pending.
                if (transactions.get(0).finished) transactions.remove(0);
                if (transactions.size() > 0 && !transactions.get(0).busy)
                    transactions.get(0).execute(STMainActivity.instance);
            } else {
                if (!connecting) StartConnection();
            }
        }

    }

    public static void StartConnection() {
        // connecting stops overlapping startConnection calls; both callbacks reset it.
        if(connecting) return;
        connecting = true;

        STMainActivity.onUiThread(new ActivityRunnable() {
            @Override
            public void run() {
                STMainActivity.instance.billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The billing client is ready. You can query purchases here.
                            enabled=true;
                            iapIsReady = true;
                            D.error("+++iAp is ready");
                            if(Game.game()!=null) Game.game().CheckUnconsumedItems();
                        } else {
                            D.error("---iAp is NOT ready " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                            iapIsReady = false;
                            // When billing is unavailable the queue is turned off and update stops
                            // retrying; after other failures update retries while transactions are
                            // waiting.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
                                enabled = false;
                            }
                        }
                        connecting=false;
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        iapIsReady = false;
                        // The connection is restarted by update() while transactions are pending.
                        D.error("***iAp disconnected");
                        connecting=false;
                    }
                });
            }
        });
    }


    public static void addNewTransationUI(final IAPTransaction transaction) {
        // The add happens inside the runnable given to STMainActivity.onUiThread, not directly in
        // this method.
        STMainActivity.onUiThread(new ActivityRunnable() {
            @Override
            public void run() {
                transactions.add(transaction);
            }
        });

        return;
    }
}
