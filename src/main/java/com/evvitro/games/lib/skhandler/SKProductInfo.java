/*
 * Wraps an SKProduct, copying its price and currency into its own fields at initialisation so that
 * callers can read them directly.
 */
package com.evvitro.games.lib.skhandler;

public class SKProductInfo 
{
  public SKProduct product;
  
  public String priceString;
  public String currencyCode;
  
  public SKProductInfo initWithProduct(SKProduct product)
  {
    this.product = product;
    this.priceString = product.price;
    this.currencyCode = product.currency;
    
    return this;
  }
}
