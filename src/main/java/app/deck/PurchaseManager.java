package app.deck;

import android.app.Activity;
import android.content.Context;

import app.model.DocumentInfo;
import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;
import callbacks.Callback;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// This class acts as a wrapper and interface to the Google Play billing client. It connects to
// Google Play, fetches the details of the premium product and launches the purchase flow.
public class PurchaseManager {
  private static final AppHelper appConfig = AppHelper.getInstance();
  private static final AppSettings session = AppSettings.getInstance();
  private BillingClient billingClient = null;
  private ProductDetails productDetails = null;
  private String offerToken;
  private String productId = "premium";
  private boolean busy;
  private Callback callback;

  // Simple status accessors.
  
  public boolean isBusy() {
    return this.busy;
  }

  public String getOfferToken() {
    return this.offerToken;
  }

  // Reports a purchase result to the caller's callback; a null message means success.

  private void reportError(String message) {
    boolean saveNeeded = message == null;
    this.callback.onResult(saveNeeded, message);
  }

  // Connects to Google Play store. On completion the callback receives null on success,
  // or an error message. Purchase results are reported through reportError().
  private void connectBilling(Context context, Callback callback) {
    if (this.billingClient != null) {
      callback.onResult(null, null); // already connected
      return;
    }
    billingClient = BillingClient.newBuilder(context)
      .setListener(new h0.e_2() {
        public void a(BillingResult billingResult, List<Purchase> purchases) {
          session.purchaseFlowActive = false;
          switch (billingResult.b()) {
            case 7: // ITEM_ALREADY_OWNED.
              reportError(null);
              break;
            case 0:
              Purchase p = null;
              if (purchases != null && purchases.size() >= 1) p = purchases.get(0);
              if (p == null) {
                appConfig.showAlert(null, "No purchase information returned.", 1, null);
                return;
              }
              if (p.b() == Purchase.PurchaseState.PURCHASED) {
                reportError(null);
              } else {
                reportError("Purchase pending...");
              }
              break;
            default:
              reportError("Purchase canceled.");
          }
        }
      }).b().a();
    billingClient.startConnection(new h0.b_2() {
      public void a(BillingResult billingResult) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
          callback.onResult(null, null);
        }
      }

      public void b() {
        callback.onResult("Unable to connect to Google Play store.", null);
      }
    });
  }


  // Establish connection to Google Play store and fetch the product details.

  public void init(Context context, Callback callback) {
    this.callback = callback;
    this.offerToken = null;
    this.busy = false;
    this.connectBilling(context, new Callback() {
      public void onResult(Object errorMessage, Object additionalInfo) {
        String msg = (String) errorMessage;
        if (msg != null) {
          // Is error.
          callback.onResult(msg, null);
          return;
        } else {
          // Is success.
          Thread cb = new Thread(new ProductFetcher());
          cb.start();
        }
      }
    });
  }


  // Launch the Google Play purchase UI for the product fetched by init().

  public void launchPurchase(Activity owner, Callback callback) {
    // The purchase result is reported later through the listener set in connectBilling().
    this.callback = callback;
    this.busy = false;
    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.a().setProductDetails(productDetails).a();
    ImmutableList<BillingFlowParams.ProductDetailsParams> list = ImmutableList.of(productDetailsParams);
    BillingFlowParams clp = BillingFlowParams.a().setProductDetailsParamsList(list).a();
    BillingResult setupBillingResult = billingClient.launchBillingFlow(owner, clp);
    setupBillingResult.b();

  }




  // Queries the product details on a worker thread and waits for the asynchronous answer.
  private class ProductFetcher implements Runnable {
    public void run() {
      ArrayList<String> productIds = new ArrayList<>();
      productIds.add(productId);

      // We'll store product details here. The key is the product ID.
      final HashMap<String, ProductDetails> details = new HashMap<>();

      // The product details query is asynchronous, so start the call and then wait until it
      // signals that it finished. That way the results can be used right after the wait.
      final DocumentInfo done = new DocumentInfo();
      done.selected = false;

      // Build the request parameters.
      ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
      for (String productId : productIds) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.a()
          .b(productId)
          .c("inapp")
          .a();
        products.add(product);
      }
      QueryProductDetailsParams pdp = QueryProductDetailsParams.a()
        .setProductList(products)
        .a();
      billingClient.queryProductDetailsAsync(pdp, new h0.c_2() {
        public void a(BillingResult billingResult, List<ProductDetails> productDetails) {
          if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            // Load to map.
            for (ProductDetails pd : productDetails) {
              String cpid = pd.b();
              details.put(cpid,  pd);
            }
          }
          // Notify waiting caller that this operation has finished.
          done.selected = true;
        }
      });

      // Wait until the query above has finished, so that the map is complete.
      while (!done.selected) {
        AppContext.getInstance().helper.sleepQuietly(100);
      }
      // Get the primary item we built above to return to caller.
      ProductDetails itemDetails = details.get(productId);
      String errorMessage = null;
      if (itemDetails != null) {
        offerToken = itemDetails.a().a();
        productDetails = itemDetails;
      } else {
        // Without the product details the purchase cannot be completed with Google Play store,
        // so report it to the user.
        errorMessage = "Unable to retrieve products from Google Play store.";
      }
      callback.onResult(errorMessage, null);
    }
  }

}
