/*
 * Reports whether purchases are possible by reading IAPManager's readiness flag.
 */
package com.evvitro.games.lib.skhandler;

import com.evvitro.games.engine.iap.IAPManager;

public class SKPaymentQueue
{  
  
  public static boolean canMakePayments()
  {
    return IAPManager.iapIsReady;
  }
    
}
