/*
 * Holds one store product's identifier, title, description, price and currency.
 */
package com.evvitro.games.lib.skhandler;

public class SKProduct 
{
  public String productIdentifier;
  public String localizedDescription;
  public String localizedTitle;
  public String price;
  public String currency;

}
