// Stand-in for Google Play Billing's PurchaseHistoryRecord: only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseHistoryRecord {
  private final String productId;

  PurchaseHistoryRecord(String productId) {
    this.productId = productId;
  }

  public List<String> getProducts() {
    List<String> products = new ArrayList<>();
    products.add(productId);
    return products;
  }
}
