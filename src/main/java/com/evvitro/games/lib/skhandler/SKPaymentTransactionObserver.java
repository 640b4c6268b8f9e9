/*
 * Empty interface implemented by SKHandler; it declares no methods.
 */
package com.evvitro.games.lib.skhandler;

public interface SKPaymentTransactionObserver {

}
