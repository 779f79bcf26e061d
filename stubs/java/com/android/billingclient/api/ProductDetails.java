// Stand-in for Google Play Billing's ProductDetails: only the members the app calls. Every product
// asked for is offered at the stand-in's one formatted price.
package com.android.billingclient.api;

public final class ProductDetails {
  private final String productId;
  private final OneTimePurchaseOfferDetails offerDetails = new OneTimePurchaseOfferDetails("$4.99");

  ProductDetails(String productId) {
    this.productId = productId;
  }

  public String getProductId() {
    return productId;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return offerDetails;
  }

  public static final class OneTimePurchaseOfferDetails {
    private final String formattedPrice;

    OneTimePurchaseOfferDetails(String formattedPrice) {
      this.formattedPrice = formattedPrice;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }
  }
}
