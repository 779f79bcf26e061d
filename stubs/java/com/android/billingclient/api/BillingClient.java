// Stand-in for Google Play Billing (com.android.billingclient), which can't be had here: only the
// members the app calls. It answers unpaid: the connection succeeds, product details come back for
// the ids asked, nothing is owned, and a launched billing flow ends with USER_CANCELED.
// Answers are given at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
  // TEST-ONLY hook: product ids the stand-in treats as owned. Only tests add to it; the app never
  // does, and no date, setting or pref fills it. When it holds the product, a billing flow ends
  // with OK and a purchased Purchase, and the purchase history lists it.
  public static final Set<String> ownedProductsForTests = Collections.synchronizedSet(new HashSet<String>());

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
  }

  private final PurchasesUpdatedListener listener;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public void startConnection(BillingClientStateListener stateListener) {
    stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
  }

  public void endConnection() {
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
    List<ProductDetails> details = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.productList) {
      details.add(new ProductDetails(product.productId));
    }
    responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
  }

  public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
    List<PurchaseHistoryRecord> records = new ArrayList<>();
    synchronized (ownedProductsForTests) {
      for (String productId : ownedProductsForTests) {
        records.add(new PurchaseHistoryRecord(productId));
      }
    }
    responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
  }

  // The flow is launched (OK is returned) and ends at once through the PurchasesUpdatedListener.
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
    if (ownedProductsForTests.contains(productId)) {
      List<Purchase> purchases = new ArrayList<>();
      purchases.add(new Purchase(productId));
      listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
    } else {
      listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
    }
    return new BillingResult(BillingResponseCode.OK);
  }
}
