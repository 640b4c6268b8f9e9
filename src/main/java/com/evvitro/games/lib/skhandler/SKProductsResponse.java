/*
 * Carries a query's rejected identifiers and found products to SKHandler. Both lists start empty.
 */
package com.evvitro.games.lib.skhandler;

import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;

public class SKProductsResponse
{
  public NSArray<String> invalidProductIdentifiers = new NSArray<String>();
  public NSArray<SKProduct> products = new NSMutableArray<SKProduct>();
}
