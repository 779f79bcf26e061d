package app.deck;

import android.app.Activity;
import android.content.Context;

import app.model.DocumentInfo;
import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;
import callbacks.Callback;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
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
      .setListener(new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
          session.premiumRequestPending = false;
          switch (billingResult.getResponseCode()) {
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
              if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                reportError(null);
              } else {
                reportError("Purchase pending...");
              }
              break;
            default:
              reportError("Purchase canceled.");
          }
        }
      }).enablePendingPurchases().build();
    billingClient.startConnection(new BillingClientStateListener() {
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          callback.onResult(null, null);
        } else {
          callback.onResult("Unable to connect to Google Play store.", null);
        }
      }

      public void onBillingServiceDisconnected() {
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
    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
    ImmutableList<BillingFlowParams.ProductDetailsParams> list = ImmutableList.of(productDetailsParams);
    BillingFlowParams clp = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();
    BillingResult setupBillingResult = billingClient.launchBillingFlow(owner, clp);
    setupBillingResult.getResponseCode();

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
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
          .setProductId(productId)
          .setProductType("inapp")
          .build();
        products.add(product);
      }
      QueryProductDetailsParams pdp = QueryProductDetailsParams.newBuilder()
        .setProductList(products)
        .build();
      billingClient.queryProductDetailsAsync(pdp, new ProductDetailsResponseListener() {
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Load to map.
            for (ProductDetails pd : productDetails) {
              String cpid = pd.getProductId();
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
        offerToken = itemDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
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
