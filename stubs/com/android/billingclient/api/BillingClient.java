// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing library, not served here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory store with no network and no payment sheet. It lists only the products a test
 * registered (testAddProduct). A purchase flow the person starts never gets paid, so it ends
 * USER_CANCELED and grants nothing; only testPurchase makes a paid purchase, which then stays owned
 * until consumed. Results reach the listeners on the main thread, after the call returns.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** Products the store lists, by product id. */
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<String, ProductDetails>();
    /** Paid purchases not yet consumed, oldest first. */
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    /** Clients built and not ended; testPurchase tells each one's listener. */
    private static final List<BillingClient> clients = new ArrayList<BillingClient>();
    private static int nextPurchase = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, even null; Play Billing needs it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener set, unlike Play Billing, whose build throws for a missing
         * listener.
         */
        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            synchronized (BillingClient.class) {
                clients.add(client);
            }
            return client;
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called; Play Billing
     * calls it when the service connection drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connected = false;
        synchronized (BillingClient.class) {
            clients.remove(this);
        }
    }

    /**
     * Answers with the listed products among those asked for, in the order asked; unknown ids are
     * left out.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        final BillingResult billingResult;
        if (!connected) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
        } else {
            synchronized (BillingClient.class) {
                for (QueryProductDetailsParams.Product product : params.productList) {
                    ProductDetails details = catalogue.get(product.productId);
                    if (details != null && details.getProductType().equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(billingResult, found);
            }
        });
    }

    /**
     * Returns whether the flow could start; its outcome goes to the PurchasesUpdatedListener. With
     * nobody paying here, a flow that starts ends USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launch;
        if (!connected) {
            launch = result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
        } else if (params.productDetailsParamsList.isEmpty()) {
            launch = result(BillingResponseCode.ITEM_UNAVAILABLE, "No product to buy");
        } else {
            launch = result(BillingResponseCode.OK, "");
            synchronized (BillingClient.class) {
                for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
                    if (item.productDetails == null || !catalogue.containsKey(item.productDetails.getProductId())) {
                        launch = result(BillingResponseCode.ITEM_UNAVAILABLE, "Product is not listed");
                        break;
                    }
                    if (ownedPurchase(item.productDetails.getProductId()) != null) {
                        launch = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Product is owned and not consumed");
                        break;
                    }
                }
            }
        }
        final BillingResult outcome = launch.getResponseCode() == BillingResponseCode.OK
                ? result(BillingResponseCode.USER_CANCELED, "Purchase was not paid")
                : launch;
        Log.d(TAG, "launchBillingFlow: " + outcome.getResponseCode() + " " + outcome.getDebugMessage());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, null);
            }
        });
        return launch;
    }

    /** Owned, unconsumed purchases of the given product type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<Purchase>();
        final BillingResult billingResult;
        if (!connected) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
        } else {
            synchronized (BillingClient.class) {
                for (Purchase purchase : owned) {
                    if (purchase.getProductType().equals(params.productType)) found.add(purchase);
                }
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(billingResult, found);
            }
        });
    }

    /** Uses up a purchase, so it is no longer owned and its product can be bought again. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!connected) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (BillingClient.class) {
                for (int i = 0; i < owned.size(); i++) {
                    if (owned.get(i).getPurchaseToken().equals(token)) {
                        owned.remove(i);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        final BillingResult billingResult = result(code, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(billingResult, token);
            }
        });
    }

    private static Purchase ownedPurchase(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) return purchase;
        }
        return null;
    }

    /**
     * Test hook: lists a product in the store, replacing one with the same id.
     */
    public static synchronized ProductDetails testAddProduct(String productId, String productType, String title, String description, String formattedPrice, String priceCurrencyCode) {
        ProductDetails details = new ProductDetails(productId, productType, title, description, formattedPrice, priceCurrencyCode);
        catalogue.put(productId, details);
        return details;
    }

    /**
     * Test hook, the only way to get a paid purchase: records a paid purchase of a listed product
     * and reports it (OK) to the PurchasesUpdatedListener of every connected client. Returns null,
     * and records nothing, for a product that is not listed or is already owned.
     */
    public static Purchase testPurchase(String productId) {
        final Purchase purchase;
        final List<BillingClient> told = new ArrayList<BillingClient>();
        synchronized (BillingClient.class) {
            ProductDetails details = catalogue.get(productId);
            if (details == null || ownedPurchase(productId) != null) return null;
            purchase = new Purchase(productId, details.getProductType(), "standin-purchase-" + (nextPurchase++));
            owned.add(purchase);
            for (BillingClient client : clients) {
                if (client.connected) told.add(client);
            }
        }
        for (final BillingClient client : told) {
            client.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(purchase);
                    client.purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
                }
            });
        }
        return purchase;
    }
}
