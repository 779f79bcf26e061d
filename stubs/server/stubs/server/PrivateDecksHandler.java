/*
 * Part of the stand-in server (see StandInServer): the app maker's request handler, POST
 * /Flashcards/HandleRequest.aspx on https://server.example. The body starts with a line "Command|arg|arg" CRLF:
 * - UploadDeck|code|deviceId + deck text (DeckExporter, "Export: App Server"): keeps the deck under its code; a code
 *   another device uploaded is refused. Reply "Ok".
 * - UploadPrivateMediaFile|code|name + file bytes: keeps the file with that deck. Reply "Ok".
 * - DownloadDeck|code|deviceId (DeckImporter, "Add Private Deck"): "Ok" CRLF and the deck text, or the error.
 * - DownloadPrivateMediaFile|code|name: the file's bytes, or 404.
 * - CheckLicense|package|deviceId (DeckImporter.checkLicense): this licence server always refuses.
 */
package stubs.server;

import stubs.server.ServerStore.PrivateDeck;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PrivateDecksHandler extends ServiceHandler {

    public PrivateDecksHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        if (!call.path.equalsIgnoreCase("/Flashcards/HandleRequest.aspx") || !call.method.equals("POST")) {
            return Reply.notFound();
        }
        int end = indexOfCrLf(call.body);
        String[] command = new String(call.body, 0, end < 0 ? call.body.length : end, StandardCharsets.UTF_8).split("\\|", -1);
        byte[] rest = end < 0 ? new byte[0] : Arrays.copyOfRange(call.body, end + 2, call.body.length);
        String code = command.length > 1 ? command[1].trim() : "";
        PrivateDeck deck = store.privateDecks.get(ServerStore.key(code));
        switch (command[0]) {
            case "UploadDeck":
                if (code.isEmpty()) {
                    return Reply.text("Please enter a deck code.");
                }
                String device = command.length > 2 ? command[2] : "";
                if (deck != null && !deck.deviceId.equals(device)) {
                    return Reply.text("This deck code is already in use. Please choose another deck code.");
                }
                if (deck == null) {
                    deck = new PrivateDeck();
                    deck.code = code;
                    deck.deviceId = device;
                    store.privateDecks.put(ServerStore.key(code), deck);
                }
                deck.text = new String(rest, StandardCharsets.UTF_8);
                return Reply.text("Ok");
            case "UploadPrivateMediaFile":
                if (deck == null || command.length < 3 || command[2].isEmpty()) {
                    return Reply.text("Deck code not found: " + code);
                }
                deck.media.put(command[2], rest);
                return Reply.text("Ok");
            case "DownloadDeck":
                if (deck == null) {
                    return Reply.text("Deck code not found: " + code);
                }
                return Reply.text("Ok\r\n" + deck.text);
            case "DownloadPrivateMediaFile":
                byte[] data = deck == null || command.length < 3 ? null : deck.media.get(command[2]);
                return data == null ? Reply.notFound() : Reply.bytes(data);
            case "CheckLicense":
                return Reply.text("Not licensed.");
            default:
                return Reply.text("Unknown request: " + command[0]);
        }
    }

    private static int indexOfCrLf(byte[] body) {
        for (int i = 0; i + 1 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }
}
