/*
 * Part of the stand-in server (see StandInServer): the paid-deck server of partner builds, /Flashcards/HandlePaid
 * <store>.aspx on https://flashcards-server.example and https://paid-decks.example (PaidDecksActivity,
 * AppSettings.PaidCheckTask), and /Flashcards/HandlePaid.aspx on https://service.example (card feedback).
 * - GET ?app=<app>&dev=...: the products listed for the app (ServerStore.paidProducts). Stores "GTown2" and
 *   "Ninety" get the sections SetList / SetDeckVersion / CodeSet, the others a header line, one row of 13 columns
 *   per product and rows "product TAB deckId TAB version" for its decks.
 * - GET ?prod=<app>.<sku> or <sku>: a header line, then "deckId TAB version TAB deck file URL TAB name" per deck.
 * - POST "UpdateCodeUsedCount|app|code": counted in ServerStore.codeUsedCounts. POST "UploadFeedback TAB ...":
 *   kept in ServerStore.paidFeedback. Both reply "Ok".
 * - GET of any other path: the paid deck files (ServerStore.files), else 404.
 * Errors are "Error::message". Buying stays with the billing service; this server grants nothing.
 */
package stubs.server;

import stubs.server.ServerStore.PaidProduct;

public class PaidDecksHandler extends ServiceHandler {

    public PaidDecksHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        String page = call.path.toLowerCase();
        if (!page.startsWith("/flashcards/handlepaid") || !page.endsWith(".aspx")) {
            byte[] data = call.method.equals("GET") ? store.files.get(call.path) : null;
            return data == null ? Reply.notFound() : Reply.bytes(data);
        }
        String storeName = call.path.substring("/Flashcards/HandlePaid".length(), call.path.length() - ".aspx".length());
        if (call.method.equals("POST")) {
            String body = call.text();
            if (body.startsWith("UpdateCodeUsedCount|")) {
                String[] parts = body.trim().split("\\|", -1);
                String code = parts.length > 2 ? parts[1] + "|" + parts[2] : body.trim();
                store.codeUsedCounts.merge(code, 1, Integer::sum);
                return Reply.text("Ok");
            }
            if (body.startsWith("UploadFeedback\t")) {
                store.paidFeedback.add(body);
                return Reply.text("Ok");
            }
            return Reply.text("Error::Unknown request.");
        }
        String product = call.param("prod");
        if (product != null) {
            return decks(product);
        }
        String app = call.param("app");
        if (app == null) {
            return Reply.text("Error::Unknown request.");
        }
        return storeName.equals("GTown2") || storeName.equals("Ninety") ? sections(app) : rows(app);
    }

    private boolean listed(PaidProduct product, String app) {
        return product.app == null || product.app.equalsIgnoreCase(app);
    }

    private Reply rows(String app) {
        StringBuilder text = new StringBuilder("ShortProductID\tTitle\tDescription\tPrice\tCategory\tThumb\tContent\tLocale\tFeatures\tAutoRenew\tTrial\tPeriodDays\tCards");
        for (PaidProduct product : store.paidProducts) {
            if (listed(product, app)) {
                text.append("\r\n").append(product.sku).append('\t').append(String.join("\t", product.columns));
            }
        }
        for (PaidProduct product : store.paidProducts) {
            if (listed(product, app)) {
                for (String[] deck : product.decks) {
                    text.append("\r\n").append(product.sku).append('\t').append(deck[0]).append('\t').append(deck[1]);
                }
            }
        }
        return Reply.text(text.toString());
    }

    private Reply sections(String app) {
        StringBuilder text = new StringBuilder("SetList");
        for (PaidProduct product : store.paidProducts) {
            if (listed(product, app)) {
                String[] c = product.columns;
                text.append("\r\n").append(String.join("\t", product.sku, c[3], c[6], c[7], c[10], c[11]));
            }
        }
        text.append("\r\nSetDeckVersion");
        for (PaidProduct product : store.paidProducts) {
            if (listed(product, app)) {
                for (String[] deck : product.decks) {
                    text.append("\r\n").append(String.join("\t", product.sku, deck[0], deck[1]));
                }
            }
        }
        text.append("\r\nCodeSet");
        return Reply.text(text.toString());
    }

    private Reply decks(String product) {
        for (PaidProduct paid : store.paidProducts) {
            String sku = product.substring(product.lastIndexOf('.') + 1);
            if (paid.sku.equalsIgnoreCase(sku) && (paid.app == null || product.equalsIgnoreCase(paid.app + "." + paid.sku)
                    || product.equalsIgnoreCase(paid.sku))) {
                StringBuilder text = new StringBuilder("DeckID\tVersion\tUrl\tName");
                for (String[] deck : paid.decks) {
                    text.append("\r\n").append(String.join("\t", deck));
                }
                return Reply.text(text.toString());
            }
        }
        return Reply.text("Error::Product not found: " + product);
    }
}
