/*
 * Lists paid flashcard decks fetched from a server, merges in prices and ownership from Google
 * Play Billing, and downloads or imports the decks of a chosen product. onCreate reads five extra
 * arguments, derives the mode flags and startMode, builds a tab footer and a table, then starts
 * loading either at once (encrypted mode) or after the billing client connects. DeckLoader runs
 * fetchDecks on a worker thread, which refills the pending list shared through AppSettings;
 * onDecksLoaded then groups the items and redraws the table on the main thread. A row tap opens a
 * browser activity, reopens this activity for one product, or calls buyOrDownload, which either
 * launches a purchase or runs fetchProducts through DownloadRunner. appState.isBusy is set while
 * any loader or purchase runs and is cleared when its result is handled.
 */
package com.elrarix.flashcards.activity2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.deck.Deck;
import app.model.AesCipher;
import app.model.DeckOption;
import app.model.DocumentInfo;
import app.model.LectureGroup;
import app.model.ProductInfo;
import app.model.ProductRight;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.RowClickListener;
import callbacks.TabListener;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import table.TableDef;
import table.TableRow;
import table.TableSection;

public class PaidDecksActivity extends BaseActivity {

    private final AppHelper uiHelper = AppHelper.getInstance();
    private final AppSettings appState = AppSettings.getInstance();

    private ProductInfo product;
    /**
     * Copied from extra argument 4; nonzero means a web-deck list, except 3, which onCreate turns
     * into member mode with webVariant reset to 0.
     */
    private int webVariant;
    private String userName;
    private String accountId;
    private String accountCode;
    /**
     * Set to "member" only for webVariant 3; refreshTable shows a row only when the item's
     * priceText tag equals this value.
     */
    private String memberTag;
    private boolean isWebDeck;
    /**
     * When true, fetchDecks skips the Play Billing queries and puts server items straight into the
     * pending list.
     */
    private boolean isLocalOnly;
    /**
     * Selects the sectioned product-code response format in fetchDecks and the sku instead of
     * filePath in fetchProducts.
     */
    private boolean useProductCode;
    private boolean isAccountMode;
    private boolean isSample;
    /**
     * 0 = detail view of one product, 1 = full product list, 2 to 4 depend on which account
     * strings are empty; see onCreate.
     */
    private int startMode;
    /**
     * True while the Updates tab is selected; hasUpdates records whether the last fetch found any
     * item needing an update.
     */
    private boolean showUpdates;
    private boolean hasUpdates;

    ArrayList lectureGroups;  //if not null then download by lecture group mode
    ArrayList knownIds;       //ids of all lecture groups known to the server
    ArrayList allGroups;      //list of all possible lecture groups

    /**
     * Stays null in encrypted mode, where onCreate never builds it; onDestroy checks for this.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    private LinearLayout addBar;

    private FooterView tabs;
    private TableListView deckList2;
    private boolean lectureAdded;

    private TableDef createTableDef() {
        return new TableDef();
    }

    /**
     * Returns three texts for a row: title, detail line, and a status that is non-null only in
     * account mode. item.locale may hold "title|description": "Vol 1|Grammar" gives title "Vol 1"
     * and description "Grammar". Without a bar the description is a card count from graceDays, so
     * 1 gives "1 Card" and 12 gives "12 Cards".
     */
    private String[] deckRowTexts(ProductInfo item) {
        String priceText = item.locale;
        String desc = String.format(Locale.US, "%d %s", item.graceDays, item.graceDays == 1 ? "Card" : "Cards");
        int i = priceText.indexOf("|");
        if (i != -1) {
            desc = priceText.substring(i + 1);
            priceText = priceText.substring(0, i);
        }
        String priceStr = "";
        // A bare "-" title means no title text.
        if (priceText != null && priceText.equals("-"))
            priceText = "";
        // A price is shown only for items that need no update, are not owned, and only outside
        // lecture-group mode. Free items get the translated word, local-only items a fixed string,
        // and others the Play formatted price stored in token by fetchDecks, or "Error" when no
        // price was found.
        if (item.subscribable == false && lectureGroups == null && item.trial == false) {
            if (item.freeProduct)
                priceStr = uiHelper.translate("Free");
            else if (isLocalOnly)
                priceStr = "$1.88";
            else {
                priceStr = item.token;
                if (priceStr == null)
                    priceStr = "Error";
            }
        }
        String status = null;
        // item.type is set in fetchDecks: 2 means no deck installed, 3 means an update is due, any
        // other value means installed.
        if (isAccountMode == false)
            status = null;
        else if (item.type == 2)
            status = "Not Downloaded";
        else if (item.type == 3)
            status = "Update Available";
        else
            status = "Downloaded";

        return new String[] { priceText, desc + "      " + priceStr, status };
    }

    /**
     * Runs on the main thread after DeckLoader; error is the message fetchDecks returned, or null
     * on success.
     */
    private void onDecksLoaded(String error) {
        uiHelper.dismissDialog();
        appState.isBusy = false;

        if (error != null) {
            uiHelper.showAlert("Error", error, 1, null);
            return;
        }

        // Outside account mode each pending item's priceText carries "groupId|groupTitle". The
        // item is attached to the user-added group with that id, which also gets its title; items
        // of groups the user has not added stay out of the grouped view.
        if (lectureGroups != null && isAccountMode == false) {
            for (Object itemObj : appState.getPendingList()) {
                ProductInfo item = (ProductInfo) itemObj;
                String[] s = item.priceText.split("\\|", -1);
                String groupId = s[0];
                String groupTitle = s[1];
                LectureGroup lectureGroup = findLectureGroup(groupId);
                if (lectureGroup != null) {
                    lectureGroup.title = groupTitle;
                    lectureGroup.products.add(item);
                }
            }
        }

        // Choice 1 of the footer is the Updates tab, so found updates open that list first.
        if (hasUpdates) {
            showUpdates = true;
            tabs.highlightChoice(1);
        }
        refreshTable();

        // With no lecture groups added yet, the user is asked for one at once.
        if (lectureGroups != null && lectureGroups.size() == 0) {
            showAddLectureDialog();
        }
    }

    /**
     * Runs on a worker thread because it blocks on the network and polls for billing callbacks;
     * returns an error message, or null after refilling the shared pending list. appName is the
     * last segment of the package id, for example "flashcards". Web decks append "web" plus the
     * variant unless it is 1, so variant 2 gives "flashcardsweb2".
     */
    private String fetchDecks() {
        appState.getPendingList().clear();
        String packageName = uiHelper.getPackageId();
        String appName = uiHelper.lastPathSegment(packageName.replace(".", "/"));
        if (isWebDeck)
            appName = String.format(Locale.US, "%s%s%s", appName, "web", webVariant == 1 ? "" : "" + webVariant);
        String deviceId = uiHelper.getOrCreateDeviceId();
        String storeSuffix = getStoreSuffix();
        // One specific package id is served under a fixed suffix and app name instead of its own.
        if (packageName.equals("com.example.flashcardsinapp")) {
            storeSuffix = "GTown2";
            appName = "yallah";
        }
        // A random number below 99000 is added to the query as rnd.
        String url = String.format(Locale.US, "https://flashcards-server.example/Flashcards/HandlePaid%s.aspx?app=%s&dev=%s&rnd=%d", storeSuffix, appName, deviceId, uiHelper.getRandom().nextInt(99000));
        DocumentInfo docInfo = uiHelper.getRequest(url);
        // A non-null path holds a request error message and is returned as is; a body starting
        // with "Error::" returns the text after that seven-character prefix, so "Error::No app"
        // gives "No app".
        if (docInfo.path != null)
            return docInfo.path;
        if (docInfo.title.startsWith("Error::"))
            return docInfo.title.substring(7);
        String response = docInfo.title;
        // responses in lecture group mode are encrypted
        String[] lines = (lectureGroups != null ? AesCipher.decryptText(response, appState.getCipherKey()) : response).split("\r\n", -1);
        ArrayList products = new ArrayList();
        ArrayList productIds = new ArrayList();
        ArrayList rights = new ArrayList();
        if (useProductCode == false) {
            for (int i = 1; i < lines.length; i++) {
                String[] s = lines[i].split("\t", -1);
                if (s.length >= 13) {
                    ProductInfo item = new ProductInfo(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], uiHelper.parseIntSafe(s[9]) == 1, uiHelper.parseIntSafe(s[10]) == 1, uiHelper.parseIntSafe(s[11]), uiHelper.parseIntSafe(s[12]));
                    // Skus ending in "dev" are kept only when dbWarningOnly is set.
                    if (item.sku.endsWith("dev") == false || appState.dbWarningOnly) {
                        products.add(item);
                        // Only items with an empty tag are queried on Play; a non-free item whose
                        // sku is not queried gets no details and is dropped when the two lists are
                        // merged.
                        if (uiHelper.nonNullString(item.priceText).equals(""))
                            productIds.add(item.sku);
                        // For two specific package ids in partner mode, tags are remapped after
                        // the query list is built: "member2" and "member3" become "member", and
                        // "quiz" becomes empty.
                        if (appState.applyToAllDecks && uiHelper.getPackageId().equals("com.partner.jp.dokugaku")) {
                            String tag = item.priceText;
                            if (tag != null && (tag.equals("member2") || item.priceText.equals("member3")))
                                item.priceText = "member";
                        }
                        if (appState.applyToAllDecks && uiHelper.getPackageId().equals("com.partner.jp.kiken")) {
                            String tag = item.priceText;
                            if (tag != null && tag.equals("quiz"))
                                item.priceText = "";
                        }
                    }
                    // Every group id seen is remembered, even for skipped dev items, so the
                    // add-lecture dialog can accept it.
                    if (lectureGroups != null) {
                        String groupId = item.priceText.split("\\|", -1)[0];
                        if (knownIds.contains(groupId) == false)
                            knownIds.add(groupId);
                    }
                } else if (s.length >= 3 && s.length <= 8 && s[0].equals("ShortProductID") == false) {
                    rights.add(new ProductRight(s[0], uiHelper.parseIntSafe(s[1]), uiHelper.parseIntSafe(s[2])));
                }
            }
            // Marks each product as needing an update. A right for an installed deck whose depth
            // limit is below the right's version settles it at once. Otherwise a product with some
            // of its decks installed and some missing also counts; for example, deck 5 installed
            // at the current version and deck 6 absent gives hasDeck and missingDeck, so
            // subscribable becomes true.
            for (Object itemObj : products) {
                ProductInfo item = (ProductInfo) itemObj;
                item.subscribable = false;
                boolean hasDeck = false;
                boolean missingDeck = false;
                for (Object rightObj : rights) {
                    ProductRight right = (ProductRight) rightObj;
                    if (right.productId.equals(item.sku) == false)
                        continue;
                    Deck deck = Deck.findByTag(appState.getItems(), right.deckId, true);
                    if (deck != null && deck.getDepthLimit() < right.version) {
                        item.subscribable = true;
                        break;
                    }
                    if (deck == null) {
                        missingDeck = true;
                        continue;
                    }
                    hasDeck = true;
                }
                // partially downloaded products count as updates
                if (item.subscribable == false && hasDeck && missingDeck)
                    item.subscribable = true;
                if (item.subscribable)
                    hasUpdates = true;
            }
        } else {
            // Product-code format: the marker lines "SetList", "SetDeckVersion" and "CodeSet"
            // switch sections, and lines before the first marker are ignored. savedIds are the
            // lecture ids the user added, stored tab-separated.
            String idList = uiHelper.getPrefString("LectureIDList");
            List savedIds = Arrays.asList((idList != null ? idList : "").split("\t", -1));
            int section = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.equals("SetList"))
                    section = 1;
                else if (line.equals("SetDeckVersion"))
                    section = 2;
                else if (line.equals("CodeSet"))
                    section = 3;
                else {
                    String[] s = line.split("\t", -1);
                    if (section == 1 && s.length >= 6) {
                        ProductInfo item = new ProductInfo(s[0], null, null, null, s[1], null, null, s[2], s[3], false, false, uiHelper.parseIntSafe(s[4]), uiHelper.parseIntSafe(s[5]));
                        if (packageName.equals("com.example.flashcardsinapp") && item.sku.equals("ab3elev"))
                            item.sku = "product1";
                        // Local-only items go straight to the pending list; otherwise they wait
                        // for the Play price and ownership merge below.
                        if (isLocalOnly)
                            appState.getPendingList().add(item);
                        else {
                            products.add(item);
                            productIds.add(item.sku);
                        }
                        // An existing deck keyed by this sku marks the product as owned (trial),
                        // which puts it under Purchased and lets it download without payment.
                        if (Deck.findByKey(appState.getItems(), item.sku) != null)
                            item.trial = true;
                    } else if (section == 2 && s.length >= 3) {
                        ProductRight right = new ProductRight(s[0], uiHelper.parseIntSafe(s[1]), uiHelper.parseIntSafe(s[2]));
                        rights.add(right);
                        // In alternate goal mode rights for deck ids 91 to 96 are dropped,
                        // matching fetchProducts, which folds those ids into 99.
                        if (appState.altGoalMode) {
                            int deckId = right.deckId;
                            if (deckId >= 91 && deckId <= 96)
                                rights.remove(right);
                        }
                    } else if (section == 3 && s.length >= 3) {
                        String groupId = s[0];
                        LectureGroup group = findGroupInAll(groupId);
                        if (group == null) {
                            group = new LectureGroup(groupId, s[1]);
                            allGroups.add(group);
                            knownIds.add(groupId);
                            if (savedIds.contains(groupId))
                                lectureGroups.add(group);
                        }
                        // findDeck searches the pending list, so a product is linked only if its
                        // SetList row came earlier and was added locally.
                        ProductInfo item = findDeck(s[2]);
                        if (item != null)
                            group.products.add(item);
                    }
                }
            }
            // Account mode checks only the distinct products of the user's groups; otherwise every
            // pending item is checked.
            ArrayList checkList = new ArrayList();
            if (isAccountMode) {
                Iterator iterator = lectureGroups.iterator();
                while (iterator.hasNext()) {
                    for (Object itemObj : ((LectureGroup) iterator.next()).products) {
                        if (checkList.contains(itemObj) == false)
                            checkList.add(itemObj);
                    }
                }
            } else
                checkList.addAll(appState.getPendingList());
            for (Object itemObj : checkList) {
                ProductInfo item = (ProductInfo) itemObj;
                item.subscribable = false;
                boolean missingDeck = false;
                boolean hasDeck = false;
                // Unlike the tab-format loop, every right is checked with no early exit, so
                // hasDeck and missingDeck see all decks of the product.
                for (Object rightObj : rights) {
                    ProductRight right = (ProductRight) rightObj;
                    if (right.productId.equals(item.sku)) {
                        Deck deck = Deck.findByTag(appState.getItems(), right.deckId, true);
                        if (deck == null)
                            missingDeck = true;
                        if (deck != null)
                            hasDeck = true;
                        if (deck != null && deck.getDepthLimit() < right.version)
                            item.subscribable = true;
                    }
                }
                if (item.subscribable == false && hasDeck && missingDeck)
                    item.subscribable = true;
                boolean needsUpdate = item.subscribable;
                // Example: a product with one deck installed and current and another missing
                // becomes an update, so type 3; all current gives 1; none installed gives 2.
                item.type = needsUpdate ? 3 : hasDeck ? 1 : 2;
                if (needsUpdate)
                    hasUpdates = true;
            }
        }
        // In local-only mode the tab-format products are added here; in the product-code format
        // this list is empty because items were already added while parsing.
        if (isLocalOnly) {
            if (isAccountMode == false)
                appState.getPendingList().addAll(products);
        } else {
            final HashMap detailsMap = new HashMap();
            // used only as a completion flag for the billing callbacks
            final DocumentInfo waitFlag = new DocumentInfo();
            waitFlag.selected = false;
            ArrayList productList = new ArrayList();
            for (Object idObj : productIds) {
                // Every product is queried as a one-time "inapp" product.
                productList.add(com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId((String) idObj).setProductType("inapp").build());
            }
            com.android.billingclient.api.QueryProductDetailsParams detailsParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(detailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List detailsList) {
                    // Response code 0 is OK; on any other code the map stays empty and the fetch
                    // ends with the store error below.
                    if (billingResult.getResponseCode() == 0) {
                        for (Object detailsObj : detailsList) {
                            com.android.billingclient.api.ProductDetails details = (com.android.billingclient.api.ProductDetails) detailsObj;
                            detailsMap.put(details.getProductId(), details);
                        }
                    }
                    waitFlag.selected = true;
                }
            });
            while (waitFlag.selected == false)
                uiHelper.sleepQuietly(100);
            if (detailsMap.size() == 0)
                return "Unable to retrieve products from Google Play store.";
            final ArrayList ownedIds = new ArrayList();
            // The flag is reset so the purchase-history wait below does not finish at once.
            waitFlag.selected = false;
            billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType("inapp").build(), new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List records) {
                    if (records != null) {
                        Iterator iterator = records.iterator();
                        while (iterator.hasNext()) {
                            // Product ids from all history records are collected without
                            // duplicates.
                            for (String id : (List<String>) ((PurchaseHistoryRecord) iterator.next()).getProducts()) {
                                if (ownedIds.contains(id) == false)
                                    ownedIds.add(id);
                            }
                        }
                    }
                    waitFlag.selected = true;
                }
            });
            while (waitFlag.selected == false)
                uiHelper.sleepQuietly(100);
            // Free items are always listed; others only when Play returned details, which also
            // give the formatted price and the details used later to launch the purchase. A
            // product already in purchase history is marked owned.
            for (Object itemObj : products) {
                ProductInfo item = (ProductInfo) itemObj;
                if (item.freeProduct) {
                    appState.getPendingList().add(item);
                    continue;
                }
                com.android.billingclient.api.ProductDetails details = (com.android.billingclient.api.ProductDetails) detailsMap.get(item.sku);
                if (details != null) {
                    item.token = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    item.details = details;
                    if (ownedIds.contains(details.getProductId()))
                        item.trial = true;
                    appState.getPendingList().add(item);
                }
            }
        }
        return null;
    }

    /**
     * Runs fetchDecks off the main thread and posts the result back, because onDecksLoaded touches
     * views.
     */
    private class DeckLoader implements Runnable {
        public DeckLoader() {
        }

        @Override
        public void run() {
            final String result = fetchDecks();
            uiHelper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onDecksLoaded(result);
                }
            });
        }
    }

    /**
     * Replaces the list with a detail view of the single product: a header with title and price
     * line, one action row, and a description row. The action reads Update, Download for owned or
     * free items, or Buy + Download; in account mode it is Download only for type 2 and Update
     * otherwise.
     */
    private void showDeckDetail() {
        uiHelper.dismissDialog();
        appState.isBusy = false;

        String[] texts = deckRowTexts(product);
        String price = texts[1];

        String action = "";
        if (product.subscribable)
            action = "Update";
        else if (product.trial || product.freeProduct)
            action = "Download";
        else
            action = "Buy + Download";
        if (isAccountMode)
            action = product.type == 2 ? "Download" : "Update";

        TableDef tableDef = new TableDef();
        tableDef.addSection("\n" + product.iconUrl + "\n" + price + "\n", null);
        tableDef.addRow(tableDef.getSections().size() - 1, 3, action, null, "", null, false, true, null).setStyle(1);
        TableSection section = tableDef.addSection("\n" + uiHelper.translate("Description"), null);
        tableDef.addRow(tableDef.getSections().size() - 1, 1, product.features, null, null, null, false, false, null);
        // Description text uses size 24 on small screens and 27 otherwise.
        int height = uiHelper.isSmallScreen() ? 24 : 27;
        ((TableRow) section.getRows().get(section.getRows().size() - 1)).setFontSize(height);
        tableDef.setShowHeader(false);
        deckList2.setTableDef(tableDef);
    }

    /**
     * Does no background work; it only posts showDeckDetail to the main thread so the loading
     * dialog appears first.
     */
    private class DetailLoader implements Runnable {
        public DetailLoader() {
        }

        @Override
        public void run() {
            uiHelper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showDeckDetail();
                }
            });
        }
    }

    /**
     * Linear search of every group seen in the response; returns null when absent.
     */
    private LectureGroup findGroupInAll(String groupId) {
        for (Object groupObj : allGroups) {
            LectureGroup group = (LectureGroup) groupObj;
            if (group.id.equals(groupId))
                return group;
        }
        return null;
    }

    /**
     * Same search limited to the user's groups; callers treat null as "not added yet".
     */
    private LectureGroup findLectureGroup(String groupId) {
        for (Object groupObj : lectureGroups) {
            LectureGroup group = (LectureGroup) groupObj;
            if (group.id.equals(groupId))
                return group;
        }
        return null;
    }

    /**
     * Web decks open BrowserActivity: variant 1 uses features as the page and the title, other
     * variants take features as "small=large" and pick by screen, so "a.html=b.html" gives
     * "a.html" on a small screen. Other rows buy or download this activity's own product in
     * startMode 0, or in startMode 1 reopen this activity with the tapped product and empty
     * strings, which becomes startMode 0.
     */
    private void onItemClicked(TableRow item) {
        if (isWebDeck) {
            ProductInfo productInfo = (ProductInfo) item.getTag();
            if (webVariant == 1) {
                String title = productInfo.iconUrl;
                if (uiHelper.getPackageId().equals("com.partner.jp.dokugaku"))
                    title = "Webテキスト";
                uiHelper.setExtraArgs(productInfo.features, title);
                uiHelper.openActivity(this, BrowserActivity.class);
            } else {
                String path = productInfo.features;
                String[] s = path.split("=", -1);
                if (s.length == 2) {
                    if (uiHelper.isSmallScreen())
                        path = s[0];
                    else
                        path = s[1];
                }
                uiHelper.setExtraArgs(path, productInfo.iconUrl);
                uiHelper.openActivity(this, BrowserActivity.class);
            }
        } else {
            if (startMode == 0)
                buyOrDownload();
            else if (startMode == 1) {
                ProductInfo productInfo = (ProductInfo) item.getTag();
                uiHelper.setExtraArgs(productInfo, "", "", "", 0);
                uiHelper.openActivity(this, PaidDecksActivity.class);
            }
        }
    }

    /**
     * Creates the three group lists on first use and empties them. Outside account mode it
     * rebuilds the user's groups from the saved ids with blank titles, which onDecksLoaded fills
     * in; in account mode fetchDecks adds them from CodeSet rows.
     */
    private void resetGroups() {
        if (lectureGroups == null) {
            lectureGroups = new ArrayList();
            knownIds = new ArrayList();
            allGroups = new ArrayList();
        }
        lectureGroups.clear();
        knownIds.clear();
        allGroups.clear();

        if (isAccountMode == false) {
            String prefText = uiHelper.getPrefString("LectureIDList");
            if (prefText == null)
                prefText = "";
            if (prefText.length() != 0) {
                String[] s = prefText.split("\t", -1);
                for (int i = 0; i < s.length; i++) {
                    LectureGroup lectureGroup = new LectureGroup(s[i], "");
                    lectureGroups.add(lectureGroup);
                }
            }
        }
    }

    /**
     * Looks up a pending item by sku; returns null when none matches.
     */
    private ProductInfo findDeck(String productId) {
        for (Object itemObj : appState.getPendingList()) {
            ProductInfo item = (ProductInfo) itemObj;
            if (item.sku.equals(productId))
                return item;
        }
        return null;
    }

    private String fetchProducts() {
        String url = String.format(Locale.US, "https://flashcards-server.example/Flashcards/HandlePaid%s.aspx?prod=%s", getStoreSuffix(), useProductCode ? product.sku : product.filePath);
        DocumentInfo docInfo = uiHelper.getRequest(url);
        if (docInfo.path != null)
            return docInfo.path;
        if (docInfo.title.startsWith("Error::"))
            return docInfo.title.substring(7);
        String[] lines = docInfo.title.split("\r\n", -1);
        ArrayList products = new ArrayList();
        for (int i = 1; i < lines.length; i++) {
            String[] s = lines[i].split("\t", -1);
            if (s.length >= 4) {
                DeckOption deckOption = new DeckOption(uiHelper.parseIntSafe(s[0]), uiHelper.parseIntSafe(s[1]), s[2], s[3], s.length >= 5 ? uiHelper.parseIntSafe(s[4]) : 0);
                products.add(deckOption);
                if (appState.altGoalMode)
                    if (deckOption.deckId >= 91 && deckOption.deckId <= 96)
                        deckOption.deckId = 99;
            }
        }
        // A product with no deck rows is an error.
        if (products.size() == 0)
            return "No decks found for product: " + product.filePath;

        // A parent category is used when the product has more than one deck or in encrypted mode,
        // unless the Japanese theme is on, which disables both. Tab mode finds or creates the
        // category by title, first renaming the existing category of an installed deck during an
        // update; product-code mode finds it by sku and stores the sku as the new category's
        // subtitle.
        boolean createCategory = products.size() > 1;
        Deck parentDeck;
        if (createCategory == false && appState.encryptResponses == false) {
            parentDeck = null;
        } else if (appState.useJapaneseTheme == false) {
            if (useProductCode == false) {
                if (product.subscribable) {
                    Deck existingDeck = null;
                    for (Object itemObj : products) {
                        DeckOption deckOption = (DeckOption) itemObj;
                        existingDeck = Deck.findByTag(appState.getItems(), deckOption.deckId, true);
                        if (existingDeck != null)
                            break;
                    }
                    if (existingDeck != null) {
                        Deck categoryDeck = Deck.findByOrd(appState.getItems(), existingDeck.getPriority2(), false);
                        if (categoryDeck != null && categoryDeck.getDisplayName().equals(product.iconUrl) == false)
                            categoryDeck.setName(product.iconUrl);
                    }
                }
                parentDeck = Deck.findByKey(appState.getItems(), product.iconUrl);
                if (parentDeck == null)
                    parentDeck = appState.createCategory(product.iconUrl);
            } else {
                parentDeck = Deck.findByKey(appState.getItems(), product.sku);
                if (parentDeck == null) {
                    parentDeck = appState.createCategory(product.iconUrl);
                    parentDeck.setSubtitle(product.sku);
                } else if (parentDeck.getDisplayName().equals(product.iconUrl) == false)
                    parentDeck.setName(product.iconUrl);
            }
        } else {
            parentDeck = null;
            createCategory = false;
        }
        final int itemCount = products.size();
        int doneCount = 0;
        int comboPos = 0;
        for (Object itemObj : products) {
            DeckOption item = (DeckOption) itemObj;
            // A per-iteration copy is needed for the posted runnable; 3 of 4 decks done gives 3 *
            // 100 / 4 = 75 percent.
            final int progress = doneCount;
            if (createCategory) {
                uiHelper.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        uiHelper.updateProgressDialog(appState.getActivity(), "Downloading...\n" + product.iconUrl, (progress * 100) / itemCount);
                    }
                });
            }
            Deck deck = Deck.findByTag(appState.getItems(), item.deckId, true);
            // A deck not installed yet is imported; a full (non-sample) import marks the product
            // owned, while a sample uses the sku with "_sample" appended.
            if (deck == null) {
                if (isSample == false)
                    product.trial = true;
                String sku = isSample == false ? product.sku : product.sku + "_sample";
                String deckName = item.name;
                String description = String.format(Locale.US, "%s\n%s\n%s", product.title, product.description, product.priceText);
                // Up to three trailing newlines are trimmed, so an empty description and price
                // line turn "Title\n\n" into "Title".
                if (description.endsWith("\n"))
                    description = description.substring(0, description.length() - 1);
                if (description.endsWith("\n"))
                    description = description.substring(0, description.length() - 1);
                if (description.endsWith("\n"))
                    description = description.substring(0, description.length() - 1);
                // In alternate goal mode decks folded into id 99 get no parent.
                String s = appState.getRandom().importPaidDeck(sku, deckName, item.deckId, item.cardCount, product.features, description, appState.altGoalMode && item.deckId == 99 ? null : parentDeck, createCategory);
                // The first failing deck stops the loop and returns its message; decks handled
                // before it stay installed.
                if (s != null)
                    return s;
            } else {
                // An installed deck is downloaded again only when the server offers more cards
                // than its depth limit; otherwise only its media are refreshed, and only when it
                // has a name.
                if (item.cardCount > deck.getDepthLimit()) {
                    String s = appState.getRandom().downloadPaidDeck(deck, item.name, item.deckId, item.cardCount, createCategory);
                    if (s != null)
                        return s;
                } else {
                    if (deck.getName() != null)
                        appState.getRandom().downloadMediaFor(appState.getAppStorage(), deck, false);
                }
            }
            // During an update, decks get sort orders 0, 1, 2 in server order, and the category's
            // children are sorted afterwards.
            if (product.subscribable) {
                deck = Deck.findByTag(appState.getItems(), item.deckId, true);
                if (deck != null)
                    deck.setSortOrder(comboPos);
                comboPos++;
            }
            doneCount++;
        }
        if (product.subscribable && parentDeck != null)
            parentDeck.sortChildDecks();
        return null;
    }

    private class DownloadRunner implements Runnable {
        public DownloadRunner() {
        }

        @Override
        public void run() {
            completeDownload();
        }
    }

    /**
     * Runs fetchProducts on the calling worker, then handles the result on the main thread. In
     * alternate goal mode it removes the deck tagged 2, refills the children of the deck tagged 99
     * with the flattened review list, toggles it as a combo deck, and sorts all decks. Success
     * returns to the decks activity and finishes the current one; failure shows the error.
     */
    private void completeDownload() {
        final String result = fetchProducts();
        uiHelper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (appState.altGoalMode) {
                    Deck rootGoalgetter = Deck.findByTag(appState.getItems(), 2, false);
                    if (rootGoalgetter != null)
                        appState.removeDeck(rootGoalgetter, null);
                    Deck allCompGoals = Deck.findByTag(appState.getItems(), 99, false);
                    if (allCompGoals != null) {
                        allCompGoals.getChildDecks().clear();
                        for (Object deckObj : Deck.flattenForReview(appState.getItems(), true, false, false, 0, false))
                            allCompGoals.getChildDecks().add((Deck) deckObj);
                        allCompGoals.toggleComboDeck(null, true);
                    }
                    Deck.sortDecks(appState.getItems());
                }
                uiHelper.dismissDialog();
                uiHelper.dismissProgress();
                appState.isBusy = false;
                if (result != null)
                    uiHelper.showAlert("Error", result, 1, null);
                else {
                    uiHelper.setCurrentActivity(appState.getDecksActivity());
                    uiHelper.setPaused(true);
                    appState.getActivity().finish();
                }
            }
        });
    }

    /**
     * Uses the app's current activity for the dialog because the download can start from a
     * purchase callback.
     */
    private void startDownloadAsync() {
        uiHelper.showLoadingDialog(appState.getActivity());
        appState.isBusy = true;

        new Thread(new DownloadRunner()).start();
    }

    /**
     * Reports use of a download code to the server, ignores the reply, then reloads groups and
     * list on the main thread. For app "flashcards" and code "abc" the body is
     * "UpdateCodeUsedCount|flashcards|abc" plus CRLF.
     */
    private class CodeUsageUpdater implements Runnable {
        String code;

        public CodeUsageUpdater(String code) {
            this.code = code;
        }

        @Override
        public void run() {
            String packageName = uiHelper.getPackageId();
            String appName = uiHelper.lastPathSegment(packageName.replace(".", "/"));
            String body = String.format(Locale.US,"UpdateCodeUsedCount|%s|%s\r\n", appName, code);
            String urlAddress = String.format(Locale.US,"https://flashcards-server.example/Flashcards/HandlePaid%s.aspx", getStoreSuffix());
            uiHelper.postText(urlAddress, body);
            lectureAdded = true;
            uiHelper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    resetGroups();
                    startDeckLoader();
                }
            });
        }
    }

    /**
     * Stores the user's group ids tab-joined under LectureIDList, which resetGroups and fetchDecks
     * read back.
     */
    private void saveLectureIds() {
        ArrayList ids = new ArrayList();
        for (Object groupObj : lectureGroups) {
            LectureGroup lectureGroup = (LectureGroup) groupObj;
            ids.add(lectureGroup.id);
        }
        uiHelper.saveString("LectureIDList", uiHelper.joinList(ids, "\t"));
    }

    /**
     * Rebuilds the whole table from the pending list. Web decks get one untitled section of
     * titles; the Updates tab lists only items needing an update, showing status when present and
     * the price line otherwise; lecture mode makes one section per group. The default list splits
     * items into not owned and Purchased, keeping only items whose tag matches memberTag once both
     * pass through nonNullString.
     */
    private void refreshTable() {
        TableDef tableDef = createTableDef();
        if (isWebDeck == false) {
            if (showUpdates) {
                tableDef.addSection(hasUpdates ? "Available Updates" : "No updates available", null);
                for (Object itemObj : appState.getPendingList()) {
                    ProductInfo item = (ProductInfo) itemObj;
                    if (item.subscribable) {
                        String[] texts = deckRowTexts(item);
                        tableDef.addRow(tableDef.getSections().size() - 1, 26, item.iconUrl, (texts[0] + "\t" + (texts[2] != null ? texts[2] : texts[1])), null, null, 0, true, true, false, true, false, false, item);
                    }
                }
            } else if (lectureGroups != null) {
                for (Object groupObj : lectureGroups) {
                    LectureGroup group = (LectureGroup) groupObj;
                    tableDef.addSection(group.title, null);
                    for (Object productObj : group.products) {
                        ProductInfo item = (ProductInfo) productObj;
                        String[] texts = deckRowTexts(item);
                        tableDef.addRow(tableDef.getSections().size() - 1, 26, item.iconUrl, (texts[0] + "\t" + (texts[2] != null ? texts[2] : texts[1])), null, null, 0, true, true, false, true, false, false, item);
                    }
                }
            } else {
                boolean hasCommitted = false;
                // The default heading is "Available for Purchase"; in partner mode outside the
                // Updates tab, member mode and two specific package ids get localized headings
                // instead.
                String categoryTitle = appState.applyToAllDecks && showUpdates == false ? (uiHelper.nonNullString(memberTag).equals("member") ? "Web会員向けアプリ" : (uiHelper.getPackageId().equals("com.partner.jp.e-boki3") || uiHelper.getPackageId().equals("com.partner.jp.kiken")) ? "ダウンロード可能なコンテンツ" : "Available for Purchase") : "Available for Purchase";
                tableDef.addSection(categoryTitle, null);
                for (Object itemObj : appState.getPendingList()) {
                    ProductInfo item = (ProductInfo) itemObj;
                    if (item.trial == false) {
                        if (uiHelper.nonNullString(item.priceText).equals(uiHelper.nonNullString(memberTag))) {
                            String[] texts = deckRowTexts(item);
                            tableDef.addRow(tableDef.getSections().size() - 1, 26, item.iconUrl, (texts[0] + "\t" + texts[1]), null, null, 0, true, true, false, true, false, false, item);
                        }
                    } else
                        hasCommitted = true;
                }
                if (hasCommitted) {
                    tableDef.addSection(uiHelper.translate("Purchased"), null);
                    for (Object itemObj : appState.getPendingList()) {
                        ProductInfo item = (ProductInfo) itemObj;
                        if (item.trial)
                            if (uiHelper.nonNullString(item.priceText).equals(uiHelper.nonNullString(memberTag))) {
                                String[] texts = deckRowTexts(item);
                                tableDef.addRow(tableDef.getSections().size() - 1, 26, item.iconUrl, (texts[0] + "\t" + texts[1]), null, null, 0, true, true, false, true, false, false, item);
                            }
                    }
                }
            }
        } else {
            tableDef.addSection(null, null);
            for (Object itemObj : appState.getPendingList()) {
                tableDef.addRow(tableDef.getSections().size() - 1, 0, ((ProductInfo) itemObj).iconUrl, null, null, null, webVariant == 1, true, itemObj);
            }
        }
        deckList2.setTableDef(tableDef);
    }

    /**
     * Asks for a lecture id or login name. Empty input does nothing; input is lowercased, so "ABC"
     * is checked as "abc". An id already added or unknown to the last fetch only shows an alert.
     */
    private void showAddLectureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(uiHelper.translate(appState.applyToAllDecks ? "Lecture ID" : "Login Name"));
        final EditText input = new EditText(this);
        input.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(input, uiHelper.createLinearParams(-1, -2, 0, 50, 50));
        builder.setView(linearLayout);

        builder.setPositiveButton(appState.applyToAllDecks ? "ダウンロード" : "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String groupId = input.getText().toString();
                if (groupId != null && groupId.length() != 0) {
                    groupId = groupId.toLowerCase();
                    if (findLectureGroup(groupId) != null)
                        uiHelper.showAlert(null, appState.encryptResponses ? "Download code already added." : "Lecture ID already added.", 1, null);
                    else if (knownIds.contains(groupId)) {
                        LectureGroup lectureGroup = new LectureGroup(groupId, "");
                        lectureGroups.add(lectureGroup);
                        saveLectureIds();
                        // In encrypted mode code usage is reported on a worker thread, which then
                        // reloads; otherwise the reload starts at once.
                        if (appState.encryptResponses) {
                            lectureAdded = false;
                            new Thread(new CodeUsageUpdater(groupId)).start();
                        } else {
                            resetGroups();
                            startDeckLoader();
                        }
                    } else
                        uiHelper.showAlert(null, appState.encryptResponses ? "Download code not found." : "Lecture ID not found.", 1, null);
                }
            }
        });
        builder.setNegativeButton(appState.applyToAllDecks ? "キャンセル" : "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void loadDetailAsync() {
        uiHelper.showLoadingDialog(this);
        appState.isBusy = true;

        new Thread(new DetailLoader()).start();
    }

    /**
     * The pending list and hasUpdates are reset before the thread starts, so the previous results
     * cannot be shown or counted again.
     */
    private void startDeckLoader() {
        uiHelper.showLoadingDialog(this);
        appState.isBusy = true;
        appState.getPendingList().clear();
        hasUpdates = false;

        new Thread(new DeckLoader()).start();
    }

    /**
     * Tags 29 and 30 come from the footer tabs and switch between the purchase list and the
     * Updates list.
     */
    private void onSettingEvent(int rowTag) {
        if (rowTag == 29) {
            showUpdates = false;
            refreshTable();
        }
        if (rowTag == 30) {
            showUpdates = true;
            refreshTable();
        }
    }

    private void onAddLectureClicked() {
        showAddLectureDialog();
    }

    /**
     * The checks run in a fixed order: alternate goal mode wins over encrypted mode, which wins
     * over partner mode; the result names the server page for all three requests.
     */
    public static String getStoreSuffix() {
        if (AppSettings.getInstance().altGoalMode)
            return "GTown2";
        else if (AppSettings.getInstance().encryptResponses)
            return "Ninety";
        else if (AppSettings.getInstance().applyToAllDecks)
            return "Partner";
        else
            return "Unknown";
    }

    /**
     * Free, owned, updatable and local-only products download without payment. Otherwise the Play
     * purchase flow starts with the details fetchDecks stored on the product, and the outcome
     * arrives in the PurchasesUpdatedListener built in onCreate; a failed launch clears the busy
     * flag at once.
     */
    public void buyOrDownload() {
        if (product.freeProduct || product.trial || product.subscribable || isLocalOnly)
            startDownloadAsync();
        else {
            appState.isBusy = true;

            ImmutableList productList = ImmutableList.of(com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.details).build());
            com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
            BillingResult billingResult = billingClient.launchBillingFlow(this,  billingFlowParams);
            if (billingResult.getResponseCode() != 0) {
                appState.isBusy = false;
                uiHelper.showAlert( null, "Error starting billing process.", 1, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity recreated after a low-memory restart does no setup.
        if (restartedAfterLowMemory)
            return;

        // The five arguments are read by position and then cleared so a later launch starts with
        // none.
        product = (ProductInfo) uiHelper.getExtraArgs().get(0);
        userName = (String) uiHelper.getExtraArgs().get(1);
        accountId = (String) uiHelper.getExtraArgs().get(2);
        accountCode = (String) uiHelper.getExtraArgs().get(3);
        webVariant = (int) uiHelper.getExtraArgs().get(4);
        uiHelper.getExtraArgs().clear();
        isWebDeck = webVariant != 0;
        if (webVariant == 3) {
            isWebDeck = false;
            webVariant = 0;
            memberTag = "member";
            uiHelper.putIntSave("MemberAreaEntered", 1);
        }
        // Example: with no product and an empty userName, startMode is 1, the full list; with a
        // product it is always 0.
        startMode = product != null ? 0 : userName.length() == 0 ? 1 : accountId.length() == 0 ? 2 : accountCode.length() == 0 ? 3 : 4;
        // Web decks, member mode, dbWarningOnly and two specific partner packages never query
        // Play.
        if (isWebDeck || appState.dbWarningOnly || memberTag != null)
            isLocalOnly = true;
        if (appState.applyToAllDecks && (uiHelper.getPackageId().equals("com.partner.jp.e-boki3") || uiHelper.getPackageId().equals("com.partner.jp.kiken")))
            isLocalOnly = true;
        useProductCode = appState.encryptResponses || appState.altGoalMode || appState.cloudSyncEnabled;
        isAccountMode = appState.encryptResponses;
        // One specific package and encrypted mode use lecture groups; resetGroups makes
        // lectureGroups non-null, which turns that mode on elsewhere.
        if (uiHelper.getPackageId().equals("com.partner.jp.anki") || appState.encryptResponses) {
            isLocalOnly = true;
            resetGroups();
        }
        appState.paidHasUpdate = false;

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        String title = appState.applyToAllDecks ? "アプリ一覧" : "FIX ME";
        if (isWebDeck) {
            title = webVariant == 1 ? "Webテキスト目次" : "図解＆ナレーション講義";
            if (uiHelper.getPackageId().equals("com.partner.jp.e-boki3") || uiHelper.getPackageId().equals("com.partner.jp.kiken"))
                title = "講義の視聴";
        } else if ("member".equals(memberTag))
            title = "Web会員向け特典";
        if (startMode == 0)
            title = product.iconUrl;
        else if (startMode == 2)
            title = userName;
        else if (startMode == 3)
            title = accountId;
        else if (startMode != 1)
            title = accountCode;
        // Only the non-web full list gets the two-choice footer, with an empty title; choice 0 is
        // the purchase list and choice 1 is Updates.
        int flags = isWebDeck || startMode != 1 ? 0 : 28;
        if (flags == 28)
            title = "";
        tabs = new FooterView(this, title, true, 11, flags, new TabListener() {
            @Override
            public void onAction(int tag) {
                onSettingEvent(tag);
            }
        });
        linearLayout.addView(tabs, -1, -2);
        setTitle(tabs.getTitle());
        if (flags == 28) {
            tabs.setChoiceText(0, memberTag != null && memberTag.equals("member") ? "有料アプリ" : uiHelper.getPackageId().equals("com.partner.jp.anki") ? uiHelper.translate("Materials") : appState.encryptResponses ? "Material" : uiHelper.translate("Paid"));
            tabs.setChoiceText(1, uiHelper.translate("Updates"));
            tabs.highlightChoice(0);
        }

        deckList2 = new TableListView(this, createTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow item, boolean showMenu) {
                onItemClicked(item);
            }
        });
        if (startMode != 0)
            deckList2.highlightEnabled = true;
        linearLayout.addView(deckList2, uiHelper.createLinearParams(-1, -2, 1, 0, 0));
        // The add bar appears only in the full list with lecture groups; two weighted spacers
        // center its button.
        if (startMode == 1 && lectureGroups != null) {
            addBar = new LinearLayout(this);
            addBar.setOrientation(LinearLayout.HORIZONTAL);
            addBar.setBackgroundColor(appState.getDeckDatabase().getSkin().getBackgroundColor());
            linearLayout.addView(addBar, -1, uiHelper.scaleDp(68));
            View brushButton = uiHelper.createButton(this, appState.applyToAllDecks ? "Add Lecture" : "Enter Login Name", true, 24, appState.getDeckDatabase().getSkin().getBarButtonColor(), 30, 30, 0, 0, 1);
            brushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddLectureClicked();
                }
            });
            View dummyRow = new View(this);
            addBar.addView(dummyRow, uiHelper.createLinearParams(-2, -1, 1, 0, 0));
            addBar.addView(brushButton, uiHelper.linearParamsWithMargins(-2, -1, 0, 0, 0, 0, 0));
            dummyRow = new View(this);
            addBar.addView(dummyRow, uiHelper.createLinearParams(-2, -1, 1, 0, 0));
        }

        // Encrypted mode loads without a billing client; otherwise loading waits for a successful
        // billing connection. startModes 2 to 4 start no loader.
        if (appState.encryptResponses) {
            if (startMode == 0)
                loadDetailAsync();
            if (startMode == 1)
                startDeckLoader();
        } else {
            billingClient = com.android.billingclient.api.BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                        appState.isBusy = false;
                        int responseCode = billingResult.getResponseCode();
                        // Code 7 (already owned) and code 0 with a first purchase in state 1
                        // (purchased) start the download; other purchase states show a pending
                        // notice, and any other code is treated as canceled.
                        if (responseCode == 7) { //ITEM_ALREADY_OWNED
                            startDownloadAsync();
                        } else if (responseCode == 0) {
                            Purchase firstPurchase = (purchases != null && purchases.size() >= 1) ? (Purchase) purchases.get(0) : null;
                            if (firstPurchase == null)
                                uiHelper.showAlert(null, "No purchase information returned.", 1, null);
                            else if (firstPurchase.getPurchaseState() == 1) {
                                startDownloadAsync();
                            } else
                                uiHelper.showAlert(null, "Purchase pending...", 1, null);
                        } else
                            uiHelper.showAlert(null, "Purchase canceled.", 1, null);
                    }
            }).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) {    //BillingResponse.OK
                            if (startMode == 0)
                                loadDetailAsync();
                            if (startMode == 1)
                                startDeckLoader();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        uiHelper.showAlert(null, "Unable to connect to Google Play store.", 0, null);
                    }
            });
        }

        initLayout(linearLayout);
    }

    /**
     * Releases the billing connection when one was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null)
            billingClient.endConnection();
    }
}
