/*
 * Part of the stand-in server (see StandInServer): the app maker's cloud sync service, POST /api/Decks (VideoSync,
 * features.sync.SyncManager). Decks and cards are kept per account:
 * - Sync1 hands out server ids: a deck id for a new deck (or DuplicateName when the account has a deck of that
 *   name), blocks of card and category ids, DeletedOrNoAccess for a deck that is gone or not the account's.
 * - Sync2 returns, for each deck the client lists, the deck and the cards changed after the client's ProcessDate;
 *   with ReturnNewDecks also the account's decks the client does not list (a second device's first sync), and the
 *   listed decks deleted on the server in DeletedDeckIdArray.
 * - Sync3 stores what the client sends: deck fields and cards replace the stored ones unless the stored
 *   ClientModifiedDate is newer; group 2 (the order blobs) as sent.
 * - GetDeckInfo lists the account's decks; DeleteDecks deletes decks in the cloud.
 * A TOCFL account (made through the vocabulary service) syncs the TOCFL edition's decks, which come with their server
 * ids: they are the account's own decks by those ids.
 * Every reply has Action, and the sync steps a LastProcessDate (server time, rising).
 */
package stubs.server;

import stubs.server.ServerStore.Account;
import stubs.server.ServerStore.SyncCard;
import stubs.server.ServerStore.SyncDeck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncHandler extends ServiceHandler {

    public SyncHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        long started = System.currentTimeMillis();
        Map request = call.json();
        String action = text(request, "Action");
        if (action == null) {
            return Reply.error("Invalid request.");
        }
        Account account = store.accountTokens.get(str(request, "UserToken"));
        if (account == null) {
            return Reply.error("Your login has expired. Please log in again.");
        }
        Map reply;
        switch (action) {
            case "Sync1":
                reply = sync1(account, request);
                break;
            case "Sync2":
                reply = sync2(account, request);
                break;
            case "Sync3":
                reply = sync3(account, request);
                break;
            case "GetDeckInfo":
                reply = map("DeckInfoArray", deckInfo(account));
                break;
            case "DeleteDecks":
                List deleted = new ArrayList();
                for (Object id : list(request, "DeletedDeckIdArray")) {
                    SyncDeck deck = id instanceof Number ? store.syncDecks.get(((Number) id).intValue()) : null;
                    if (deck != null && deck.ownerId == account.id && !deck.deleted) {
                        deck.deleted = true;
                        deck.processDate = store.processDate();
                        deleted.add(deck.id);
                    }
                }
                reply = map("DeckInfoArray", deckInfo(account), "DeletedDeckIdArray", deleted);
                break;
            default:
                return Reply.error("Unknown action: " + action);
        }
        reply.put("Action", action);
        reply.put("ServerTimeInMsec", System.currentTimeMillis() - started);
        if (flag(request, "ReturnDebugInfo")) {
            List debug = new ArrayList();
            debug.add(action + " for account " + account.id);
            reply.put("DebugArray", debug);
        }
        return Reply.json(reply);
    }

    private List deckInfo(Account account) {
        List decks = new ArrayList();
        for (SyncDeck deck : store.syncDecks.values()) {
            if (deck.ownerId == account.id && !deck.deleted && deck.fields != null) {
                decks.add(map("DeckID", deck.id, "Name", deck.name));
            }
        }
        return decks;
    }

    /** The deck the account's client names by this server id; a TOCFL account's are its own (the edition's decks). */
    private SyncDeck deck(Account account, int id) {
        if (!account.tocfl || id == 0) {
            return store.syncDecks.get(id);
        }
        return account.tocflDecks.computeIfAbsent(id, key -> {
            SyncDeck deck = new SyncDeck();
            deck.id = key;
            deck.ownerId = account.id;
            return deck;
        });
    }

    private Map sync1(Account account, Map request) {
        List answers = new ArrayList();
        for (Object item : list(request, "NewIDsArray")) {
            Map asked = (Map) item;
            Map answer = new HashMap(asked);
            int deckId = (int) num(asked, "ServerDeckID");
            SyncDeck deck = deck(account, deckId);
            if (deckId == 0) {
                String name = str(asked, "DeckName");
                for (SyncDeck other : store.syncDecks.values()) {
                    if (other.ownerId == account.id && !other.deleted && name != null && name.equalsIgnoreCase(other.name)) {
                        answer.put("DuplicateName", true);
                    }
                }
                if (answer.get("DuplicateName") == Boolean.TRUE) {
                    answers.add(answer);
                    continue;
                }
                deck = new SyncDeck();
                deck.id = store.nextId();
                deck.ownerId = account.id;
                deck.name = name;
                store.syncDecks.put(deck.id, deck);
                answer.put("ServerDeckID", deck.id);
            } else if (deck == null || deck.deleted || deck.ownerId != account.id) {
                answer.put("DeletedOrNoAccess", true);
                answers.add(answer);
                continue;
            }
            int cards = (int) num(asked, "NewCardCount");
            int categories = (int) num(asked, "NewCategoryCount");
            answer.put("Card1IDOut", cards > 0 ? store.nextIds(cards) : 0);
            answer.put("Category1IDOut", categories > 0 ? store.nextIds(categories) : 0);
            answer.put("DuplicateName", false);
            answer.put("DeletedOrNoAccess", false);
            answers.add(answer);
        }
        return map("NewIDsArray", answers);
    }

    private Map sync2(Account account, Map request) {
        List decks = new ArrayList();
        List deleted = new ArrayList();
        Set<Integer> listed = new HashSet<>();
        for (Object item : list(request, "ClientDeckDateArray")) {
            Map dated = (Map) item;
            int deckId = (int) num(dated, "DeckID");
            listed.add(deckId);
            SyncDeck deck = deck(account, deckId);
            if (deck == null || deck.ownerId != account.id) {
                continue;
            }
            if (deck.deleted) {
                deleted.add(deck.id);
            } else if (deck.fields != null && deck.processDate > num(dated, "ProcessDate")) {
                decks.add(deckAndCards(deck, num(dated, "ProcessDate")));
            }
        }
        if (flag(request, "ReturnNewDecks")) {
            for (SyncDeck deck : store.syncDecks.values()) {
                if (deck.ownerId == account.id && !deck.deleted && deck.fields != null && !listed.contains(deck.id)) {
                    decks.add(deckAndCards(deck, 0));
                }
            }
        }
        Map reply = map("DeckAndCardsArray", decks, "DeletedDeckIdArray", deleted, "LastProcessDate", store.processDate());
        if (account.userWordLists != null && account.userWordListsDate > num(request, "LastProcessDate")) {
            reply.put("UserWordLists", account.userWordLists);
        }
        return reply;
    }

    /** The deck (group 1, and group 2 when known) and its cards changed after since. */
    private Map deckAndCards(SyncDeck deck, long since) {
        Map fields = new HashMap(deck.fields);
        fields.put("DeckID", deck.id);
        fields.put("ClientModifiedDate", deck.clientModifiedDate);
        fields.put("HasGroup2", deck.hasGroup2);
        if (deck.hasGroup2) {
            fields.put("CardOrderBlob", deck.cardOrderBlob);
            fields.put("DbOrderCloudIdBlob", deck.dbOrderCloudIdBlob);
        }
        List cards = new ArrayList();
        for (SyncCard card : deck.cards.values()) {
            if (card.processDate > since) {
                Map map = map("DeckID", deck.id, "CardID", card.id, "ClientModifiedDate", card.clientModifiedDate);
                if (card.hasGroup1) {
                    map.put("HasGroup1", true);
                    map.put("SideText", card.sideText == null ? "" : card.sideText);
                    map.put("MediaNotes", card.mediaNotes == null ? "" : card.mediaNotes);
                }
                if (card.hasGroup2) {
                    map.put("HasGroup2", true);
                    map.put("NumericBlob", card.numericBlob);
                }
                cards.add(map);
            }
        }
        return map("Deck", fields, "CardArray", cards);
    }

    private Map sync3(Account account, Map request) {
        long now = store.processDate();
        List deleted = new ArrayList();
        for (Object item : list(request, "DeckAndCardsArray")) {
            Map sent = child((Map) item, "Deck");
            SyncDeck deck = sent == null ? null : deck(account, (int) num(sent, "DeckID"));
            if (deck == null || deck.ownerId != account.id || deck.deleted) {
                if (sent != null && num(sent, "DeckID") != 0) {
                    deleted.add((int) num(sent, "DeckID"));
                }
                continue;
            }
            long modified = num(sent, "ClientModifiedDate");
            if (deck.fields == null || modified >= deck.clientModifiedDate) {
                deck.fields = new HashMap(sent);
                for (String key : new String[] {"DeckID", "ClientModifiedDate", "HasGroup2", "CardOrderBlob", "DbOrderCloudIdBlob"}) {
                    deck.fields.remove(key);
                }
                deck.clientModifiedDate = modified;
                if (text(sent, "Name") != null) {
                    deck.name = text(sent, "Name");
                }
            }
            if (flag(sent, "HasGroup2") && sent.containsKey("CardOrderBlob")) {
                deck.hasGroup2 = true;
                deck.cardOrderBlob = str(sent, "CardOrderBlob");
                deck.dbOrderCloudIdBlob = str(sent, "DbOrderCloudIdBlob") == null ? "" : str(sent, "DbOrderCloudIdBlob");
            }
            for (Object cardItem : list((Map) item, "CardArray")) {
                storeCard(deck, (Map) cardItem, now);
            }
            deck.processDate = now;
        }
        if (request.containsKey("UserWordLists")) {
            account.userWordLists = str(request, "UserWordLists");
            account.userWordListsDate = now;
        }
        return map("LastProcessDate", now, "DeletedDeckIdArray", deleted);
    }

    private void storeCard(SyncDeck deck, Map sent, long now) {
        int id = (int) num(sent, "CardID");
        SyncCard card = deck.cards.get(id);
        long modified = num(sent, "ClientModifiedDate");
        if (card == null) {
            card = new SyncCard();
            card.id = id;
            deck.cards.put(id, card);
        } else if (modified < card.clientModifiedDate) {
            return;
        }
        card.clientModifiedDate = modified;
        if (flag(sent, "HasGroup1")) {
            card.hasGroup1 = true;
            card.sideText = str(sent, "SideText");
            card.mediaNotes = str(sent, "MediaNotes");
        }
        if (flag(sent, "HasGroup2")) {
            card.hasGroup2 = true;
            card.numericBlob = str(sent, "NumericBlob");
        }
        card.processDate = now;
    }
}
