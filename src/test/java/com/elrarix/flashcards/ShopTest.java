package com.elrarix.flashcards;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.BrowserActivity;
import com.elrarix.flashcards.activity2.HelpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchases, help and web pages, run from the launcher through the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** Each test starts as a new install; the billing stand-in answers unpaid unless the test says otherwise. */
    @Before
    public void newInstall() {
        BillingClient.ownedProductsForTests.clear();
        AppDriver.newInstall(false);
    }

    @After
    public void unpaid() {
        BillingClient.ownedProductsForTests.clear();
        AppSettings.getInstance().premiumApp = false;
        AppSettings.getInstance().premiumPaid = false;
        AppSettings.getInstance().applyToAllDecks = false;
        AppSettings.getInstance().cloudSyncEnabled = true;
        stubs.server.ServerStore.current.paidProducts.removeIf(p -> p.sku.equals("grammar1"));
    }

    /** Premium build: tapping a deck of the paid version offers the upgrade at the store's price; Purchase. */
    private Activity upgradeOffer(Activity decks) throws Exception {
        AppSettings state = AppSettings.getInstance();
        state.premiumApp = true;
        // A premium build's decks: its combo decks, which unlocking fills, and a part of the paid version.
        for (String name : new String[] {"All Decks", "Take a Quiz", "Difficult Cards"}) {
            state.createDeck(name, false, null);
        }
        state.createDeck("Paid Part", null);
        decks.finish();
        decks = AppDriver.start();
        // Decks of the paid version are marked open as they load (Deck.loadDecks); this one is marked here.
        for (Object deck : state.getItems()) {
            ((Deck) deck).isOpen = ((Deck) deck).getDisplayName().equals("Paid Part");
        }
        AppDriver.tap(decks, "Paid Part");
        // The product details are fetched on a worker thread; the offer opens when they are in.
        for (int i = 0; i < 100 && state.premiumRequestPending; i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        Activity offer = AppDriver.next(decks);
        assertTrue(offer instanceof ScreenActivity);
        assertTrue(AppDriver.describe(offer), AppDriver.describe(offer).contains("$4.99"));
        AppDriver.tap(offer, "Purchase");
        return offer;
    }

    /** Job 1: the stand-in answers unpaid, the purchase is reported canceled and premium stays locked. */
    @Test
    public void premiumPurchaseUnpaidStaysLocked() throws Exception {
        upgradeOffer(AppDriver.start());
        assertEquals("Purchase canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AppSettings.getInstance().premiumPaid);
        assertEquals(0, AppHelper.getInstance().getPrefInt("PremiumPaid"));
    }

    /** Job 1: with the stand-in set to paid, the purchase unlocks premium and saves it. */
    @Test
    public void premiumPurchasePaidUnlocks() throws Exception {
        BillingClient.ownedProductsForTests.add("premium");
        upgradeOffer(AppDriver.start());
        assertTrue(AppSettings.getInstance().premiumPaid);
        assertEquals(1, AppHelper.getInstance().getPrefInt("PremiumPaid"));
    }

    /** Job 3: "?" opens the help topics from Help.txt; a search finds the HTML topic, which opens in a WebView. */
    @Test
    public void helpSearchOpensHtmlTopic() throws Exception {
        Activity decks = AppDriver.start();
        AppDriver.action(decks, 10);
        Activity help = AppDriver.next(decks);
        assertTrue(help instanceof HelpActivity);
        String text = AppDriver.describe(help);
        assertTrue(text, text.contains("Getting Started") && text.contains("Sync"));
        EditText search = AppDriver.find(help.getWindow().getDecorView(), EditText.class);
        android.view.ViewGroup root = (android.view.ViewGroup) search.getParent().getParent();
        View searchBar = root.getChildAt(root.indexOfChild((View) search.getParent()) + 1);
        ((android.view.ViewGroup) searchBar).getChildAt(1).performClick();
        search.setText("cloud");
        ShadowLooper.idleMainLooper();
        text = AppDriver.describe(help);
        assertTrue(text, text.contains("Sync") && !text.contains("Getting Started"));
        AppDriver.tap(help, "Sync");
        Activity topic = AppDriver.next(help);
        assertTrue(topic instanceof HelpActivity);
        WebView web = AppDriver.find(topic.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Sync copies your decks to the cloud."));
    }

    /** Job 4: a notice page opens titled; its back button closes the screen when there is no page history. */
    @Test
    public void webPageShowsTitleAndCloses() throws Exception {
        Activity decks = AppDriver.start();
        AppHelper.getInstance().setExtraArgs("https://notices.example/cpa/pub", "Notices");
        AppHelper.getInstance().openActivity(decks, BrowserActivity.class);
        Activity page = AppDriver.next(decks);
        assertTrue(page instanceof BrowserActivity);
        assertTrue(AppDriver.describe(page).contains("[Notices]"));
        assertEquals("https://notices.example/cpa/pub", shadowOf(AppDriver.find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        AppDriver.action(page, 25);
        assertTrue(page.isFinishing());
    }

    /**
     * Partner build (its store "Partner", no cloud sync): the paid decks screen, as DecksActivity's header row
     * opens it, lists the server's products; a product's detail offers (Buy +) Download, which the test taps.
     */
    private Activity buyPaidDeck(Activity decks) throws Exception {
        AppSettings state = AppSettings.getInstance();
        state.applyToAllDecks = true;
        state.cloudSyncEnabled = false;
        stubs.server.ServerStore.PaidProduct product = stubs.server.ServerStore.current.addPaidProduct(null, "grammar1", "Grammar", "All the grammar", "", "Japanese", "");
        stubs.server.ServerStore.current.addPaidDeck(product, 5, 1, "Verbs", "taberu\tto eat\r\n");
        AppHelper.getInstance().setExtraArgs(null, "", "", "", 0);
        AppHelper.getInstance().openActivity(decks, com.elrarix.flashcards.activity2.PaidDecksActivity.class);
        Activity list = AppDriver.next(decks);
        waitFor(list, "Japanese");
        AppDriver.tap(list, "Japanese");
        Activity detail = AppDriver.next(list);
        // "Buy + Download", or "Download" for a product the store reports as owned.
        waitFor(detail, "Download");
        AppDriver.tap(detail, "Download");
        for (int i = 0; i < 100 && state.isBusy; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return detail;
    }

    private static void waitFor(Activity screen, String text) throws Exception {
        for (int i = 0; i < 100 && !AppDriver.describe(screen).contains(text); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean hasDeck(String name) {
        for (Object deck : AppSettings.getInstance().getItems()) {
            if (((Deck) deck).getDisplayName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Job 2: with billing unpaid, buying a paid deck ends "Purchase canceled." and downloads nothing. */
    @Test
    public void paidDeckUnpaidDownloadsNothing() throws Exception {
        buyPaidDeck(AppDriver.start());
        assertEquals("Purchase canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(hasDeck("Verbs"));
    }

    /** Job 2: with the stand-in set to paid, the product shows as owned and its deck downloads from the partner server. */
    @Test
    public void paidDeckPaidIsDownloaded() throws Exception {
        BillingClient.ownedProductsForTests.add("grammar1");
        Activity detail = buyPaidDeck(AppDriver.start());
        assertFalse(AppDriver.describe(detail).contains("Buy"));
        assertTrue(hasDeck("Verbs"));
        assertTrue(detail.isFinishing());
    }
}
