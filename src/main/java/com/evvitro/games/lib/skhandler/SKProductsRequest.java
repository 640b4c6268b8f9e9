/*
 * Queries the billing library for a fixed list of gold and key products as a queued IAP
 * transaction. It converts the returned details into SKProducts inside an SKProductsResponse and
 * hands that response back to its SKHandler delegate on the GL thread. A successful response also
 * replaces the static map of ProductDetails that SKHandler.purchaseProduct reads. The price
 * strings are stripped of currency symbols and, in some cases, of a trailing ".00".
 */
package com.evvitro.games.lib.skhandler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SKProductsRequest
{
  public SKHandler delegate;
  public NSSet<String> keys;
  /**
   * Holds this request so that the anonymous listener can pass it back to the delegate.
   */
  public final SKProductsRequest request = this;
  /**
   * Shared by all requests and replaced only by a successful query, so after a failure the
   * previous map stays in place.
   */
  public static NSDictionary<String, ProductDetails> skuDetails;

  /**
   * Stores a lower-cased copy of the identifiers, which is used only to report every key as
   * invalid when the query fails.
   */
  public SKProductsRequest initWithProductIdentifiers(NSSet<String> keys)
  {
    this.keys = new NSSet<>();
    for(String i : keys)
    {
      this.keys.add(i.toLowerCase(Locale.US));
    }
    
    return this;
  }
  
  public void start()
  {
    IAPManager.addNewTransationUI(new IAPTransaction("Load Items") 
    {
      @Override
      public void operation(STMainActivity activity, IAPTransaction transaction)
      {
        try
        {
          D.error("Load iAp items");

          List<QueryProductDetailsParams.Product> products = new ArrayList<>();

          // The product IDs queried here come from Core's amount tables, not from the keys passed
          // at initialisation.
          for(int ii = 0; ii < 6; ii++)
          {
            int goldAmount = Core.purchasableGoldAmounts[ii];
            // For example, 5000 gold gives "ancientbricks_gold_5k_0". If the profile's discount x
            // equals this slot, the last number is the discount's y instead, such as "_5k_20". The
            // amount is divided by 1000 using integer division.
            String sku = String.format(Locale.US, "ancientbricks_gold_%dk_%d", goldAmount/1000, Game.game().profile.currentGoldDiscount.x == ii ? Game.game().profile.currentGoldDiscount.y: 0);
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
          }

          for(int ii = 0; ii < 2; ii++)
          {
            int keysAmount = Core.purchasableKeyAmounts[ii];
            // Lower-casing the name gives an ID such as "ancientbricks_keys_10_0" for an amount of
            // 10.
            String sku = String.format(Locale.US, "%s_keys_%d_%d", "AncientBricks".toLowerCase(), keysAmount, 0);
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
          }

          ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(products);

          QueryProductDetailsParams queryProductDetailsParams =
                  QueryProductDetailsParams.newBuilder()
                          .setProductList(productList)
                          .build();

          ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {
              final SKProductsResponse response = new SKProductsResponse();
              // A response code of 0 is the billing library's OK. Any other code makes the whole
              // request fail.
              if (billingResult.getResponseCode() == 0) {
                skuDetails = new NSDictionary<String, ProductDetails>();

                boolean containsBigPrices = false;
                boolean containsPricesWithFraction = false;

                for (ProductDetails productDetails : productDetailsList) {
                  skuDetails.addObject(productDetails, productDetails.getProductId());

                  SKProduct skProduct = new SKProduct();
                  skProduct.productIdentifier = productDetails.getProductId();
                  skProduct.localizedDescription = productDetails.getDescription();
                  skProduct.localizedTitle = productDetails.getTitle();
                  ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                  skProduct.currency = details.getPriceCurrencyCode();
                  // Removes every character except digits, dots and commas. For example,
                  // "$1,234.99" becomes "1,234.99".
                  skProduct.price = details.getFormattedPrice().replaceAll("[^\\d.,]", "");

                  response.products.add(skProduct);

                  // A price longer than six characters, such as "1,234.99" with eight, marks the
                  // set as containing big prices.
                  if (skProduct.price.length() > 6) {
                    containsBigPrices = true;
                  }

                  if (!skProduct.price.endsWith(".00")) {
                    containsPricesWithFraction = true;
                  }
                }

                // Drop the ".00" suffix when all prices are whole and some are long
                for (SKProduct skProduct : response.products)
                {
                  // Applies only when every price ends in ".00" and at least one is long. For
                  // example, "1,500.00" and "3.00" become "1,500" and "3".
                  if (!containsPricesWithFraction && containsBigPrices)
                  {
                    skProduct.price = skProduct.price.substring(0, skProduct.price.length() - 3);
                  }
                }
              } else {
                // On failure, every requested key is reported as invalid, which SKHandler turns
                // into a null result.
                response.invalidProductIdentifiers = new NSArray<String>(keys);
                D.error("Error: Load iAp items, code: " + billingResult.getResponseCode());
              }

              transaction.finish();
              // The delegate is called on the GL thread, so delegate must be set before the
              // response arrives.
              STMainActivity.instance.runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                      delegate.productsRequest(request, response);
                  }
              });
            }
          };
          // The query is asynchronous, so the listener runs after this method has already
          // returned.
          activity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        }
        catch (Exception e)
        {
          transaction.finish();
          D.error(e);
        } finally {
          // The finally block runs after both the try and the catch paths. A transaction may
          // therefore be finished more than once: here, in the catch block and in the listener.
          transaction.finish();
        }
      }
    });
  }
}
