// Stand-in for com.android.billingclient.api.ProductDetails (Google Play Billing library, not served here).
package com.android.billingclient.api;

/**
 * A product as the store lists it. The stand-in store only knows products a test registered with
 * BillingClient.testAddProduct.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String title, String description, String formattedPrice, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        // Every product gets a one-time offer here, whatever its type; the library gives null from
        // getOneTimePurchaseOfferDetails for products without one, such as subscriptions.
        this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
