/*
 * A singleton front end for in-app purchases that caches product info and reports results to an
 * SKHandlerDelegate. requestProductsData either answers from the cache or starts an
 * SKProductsRequest. That request's response comes back through productsRequest, which fills the
 * cache and calls the delegate. purchaseProduct starts the platform billing flow using the
 * ProductDetails stored statically by the last successful query, so a query must have succeeded
 * before a purchase can launch. The restore and transaction callbacks do nothing or report empty
 * results.
 */
package com.evvitro.games.lib.skhandler;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.common.collect.ImmutableList;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSError;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.dispatch_once_t;

import java.util.Locale;

public class SKHandler implements SKProductsRequestDelegate, SKPaymentTransactionObserver
{
  /**
   * The once-token guarantees that sharedHandler builds the single instance only on its first
   * call.
   */
  static dispatch_once_t onceToken = new dispatch_once_t();
  static SKHandler sharedHandler = null;
  
  public SKHandlerDelegate delegate;
  
  public NSMutableDictionary<String, SKProductInfo> products;
  public SKProductsRequest productsRequest;
  public double lastProductsRequest;

  static public SKHandler sharedHandler() 
  {
    F.dispatch_once(onceToken, new ExtendedRunnable<Object>(){ public void callback(){sharedHandler = new SKHandler().init();}} ) ;
    return sharedHandler;
  }
  
  public SKHandler init()
  {
    products = NSMutableDictionary.<String, SKProductInfo>dictionary();
    // Starting from the distant past makes the first requestProductsData call always exceed the
    // one-hour window and query the store.
    lastProductsRequest = NSDate.distantPast().timeIntervalSinceReferenceDate();
    return this;
  }
  
  public SKProductInfo productForKey(String _key)
  {
    // Lookups use the key lower-cased with Locale.US, so an entry is found only if it was stored
    // under a lower-case identifier.
    String key = _key.toLowerCase(Locale.US);
    return products.objectForKey(key);
  }

  public boolean canMakePayments()
  {
    return SKPaymentQueue.canMakePayments();
  }
  
  /**
   * Answers from the cache only if the last request was under an hour ago and every key is cached.
   * Otherwise it starts a new store query, and the delegate is then called later from
   * productsRequest.
   */
  public void requestProductsData(NSSet<String> keys)
  {
    NSMutableArray<SKProductInfo> result = new NSMutableArray<SKProductInfo>(keys.count());
    
    // Times are in seconds. For example, a last request at 1000 and now at 4000 gives 3000, which
    // is less than 3600, so the cache is tried first.
    double now = NSDate.timeIntervalSinceReferenceDate();
    // Cached products are reused for up to an hour
    boolean doRequest = now - lastProductsRequest >= 60 * 60;
    
    if (!doRequest) 
    {
      for (String key : keys) 
      {
        SKProductInfo product = productForKey(key);
        if (product == null) 
        {
          doRequest = true;
          break;
        }
        result.addObject(product);
      }
    }
    
    if (doRequest) 
    {
      // The timestamp is updated when the request starts, not when it succeeds, so a failed query
      // still counts as recent. Within the next hour, only a missing key forces another query.
      lastProductsRequest = now;
      
      productsRequest = new SKProductsRequest().initWithProductIdentifiers(keys);
      productsRequest.delegate = this;
      
      productsRequest.start();
    } 
    else 
    {
      if (delegate != null) 
      {
        delegate.productsRetrieved(result);
      }
    }
  }
  
  public void restoreProducts()
  {
  }

  /**
   * The purchase runs as a queued IAP transaction. Any exception, including a lookup in a product
   * map that a successful query has not yet filled, is caught, logged and ends the transaction.
   */
  public void purchaseProduct(final String productID)
  {
    IAPManager.addNewTransationUI(new IAPTransaction("Purchase Item "+productID) 
    {
      @Override
      public void operation(STMainActivity activity, IAPTransaction transaction) 
      {
        try 
        {
          ProductDetails productDetails = SKProductsRequest.skuDetails.get(productID);

          ImmutableList productDetailsParamsList =
              ImmutableList.of(
                      BillingFlowParams.ProductDetailsParams.newBuilder()
                              .setProductDetails(productDetails)
                              .build()
              );

          BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(productDetailsParamsList)
                  .build();

          activity.billingClient.launchBillingFlow(activity, billingFlowParams);

          // The transaction is finished as soon as the billing flow is launched. The purchase
          // outcome is not awaited here.
          transaction.finish();
        } 
        catch (Exception e) 
        {
          transaction.finish();
          D.error(e);
        }
      }
    });
  }


  public void request(SKRequest request, NSError error)
  {
    
  }
  
  /**
   * A single invalid identifier fails the whole batch, and the delegate receives null. An empty
   * product list is also reported as null. Otherwise each product is cached under its identifier
   * and the new list is forwarded.
   */
  public void productsRequest(final SKProductsRequest request, final SKProductsResponse response)
  {
    if(response.invalidProductIdentifiers.count() != 0)
    {
      for(final String id : response.invalidProductIdentifiers)
      {
        D.error("Invalid product, %s", id);
      }
      
      if (delegate != null) 
      {
        delegate.productsRetrieved(null);
      }
      return;
    }

    if (response.products.count() == 0) 
    {
      D.error("No product IDs in response");
      if (delegate != null) 
      {
        delegate.productsRetrieved(null);
      }
      return;
    }

    NSMutableArray<SKProductInfo> result = new NSMutableArray<SKProductInfo>(response.products.count());
    for (SKProduct product : response.products) 
    {
      SKProductInfo productInfo = new SKProductInfo().initWithProduct(product);
      products.setObject(productInfo, product.productIdentifier);
      result.addObject(productInfo);
    }
    
    if (delegate != null) 
    {
      delegate.productsRetrieved(result);
    }
  }

  /**
   * The delegate always receives an empty list here, because no restored products are collected.
   */
  public void paymentQueueRestoreCompletedTransactionsFinished(SKPaymentQueue queue)
  {
    NSMutableArray<SKProductInfo> result = NSMutableArray.<SKProductInfo>array();
    if (delegate != null) 
    {
      delegate.productsRestored(result);
    }
  }

  public void paymentQueue(SKPaymentQueue queue, NSArray transactions)
  {
    
  }
  
}
