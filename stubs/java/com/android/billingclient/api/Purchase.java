// Stand-in for Google Play Billing's Purchase: only the members the app calls. The stand-in only
// makes one for a product a test marked as owned (BillingClient.ownedProductsForTests).
package com.android.billingclient.api;

public final class Purchase {
  private final String productId;

  Purchase(String productId) {
    this.productId = productId;
  }

  public int getPurchaseState() {
    return PurchaseState.PURCHASED;
  }

  public static final class PurchaseState {
    public static final int PURCHASED = 1;
  }
}
