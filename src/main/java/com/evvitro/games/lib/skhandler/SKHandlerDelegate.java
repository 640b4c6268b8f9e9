/*
 * Callbacks through which SKHandler reports store results. Of these, productsRetrieved (which may
 * receive null on failure) and productsRestored are called.
 */
package com.evvitro.games.lib.skhandler;

import com.evvitro.games.lib.interop.NSArray;

public interface SKHandlerDelegate 
{
  public void purchaseFailed(String productIdentifier);
  public void transactionsWillBegin();
  public void transactionsEnded();
  public void productsRetrieved(NSArray<SKProductInfo> products);
  public void productsRestored(NSArray<SKProductInfo> products);
}
