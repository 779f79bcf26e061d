/*
 * Part of the stand-in server (see StandInServer): the app maker's sync media service (VideoSync).
 * - POST /api/Media {UserToken, Action:"MediaCheck", ClientHashArray}: HashMapArray [{Hash, MediaName, FileLength}]
 *   for the hashes already on the server.
 * - POST /api/MediaUpload: int32-LE JSON length, int32-LE data length, the JSON {UserToken, UploadInfo{DeckID, Hash,
 *   ClientFileName, ...}}, the file bytes. The file is kept under a 26-character media name, served at
 *   https://media-storage.example/media/<name> (and media-store.example) by FilesHandler; the reply is
 *   UploadInfo{MediaName, FileLength, ErrorCode} (ErrorCode 1 for an empty file).
 * Media are known by content, so a file uploaded once (by any account, the library or TOCFL) is not sent again.
 */
package stubs.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

public class MediaHandler extends ServiceHandler {

    public MediaHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        if (call.path.toLowerCase().startsWith("/api/mediaupload")) {
            return upload(call.body);
        }
        Map request = call.json();
        if (text(request, "UserToken") == null) {
            return Reply.error("Your login has expired. Please log in again.");
        }
        if (!"MediaCheck".equals(str(request, "Action"))) {
            return Reply.error("Unknown action: " + str(request, "Action"));
        }
        List known = new ArrayList();
        for (Object hash : list(request, "ClientHashArray")) {
            Map media = store.mediaByHash.get(String.valueOf(hash));
            if (media != null) {
                Map entry = new HashMap(media);
                entry.put("Hash", hash);
                known.add(entry);
            }
        }
        return Reply.json(map("Action", "MediaCheck", "HashMapArray", known, "ServerTimeInMsec", 0));
    }

    private Reply upload(byte[] body) {
        if (body.length < 8) {
            return Reply.error("Invalid upload.");
        }
        ByteBuffer lengths = ByteBuffer.wrap(body, 0, 8).order(ByteOrder.LITTLE_ENDIAN);
        int jsonLength = lengths.getInt();
        int dataLength = lengths.getInt();
        if (jsonLength < 0 || dataLength < 0 || 8L + jsonLength + dataLength != body.length) {
            return Reply.error("Invalid upload.");
        }
        Object json = JSONValue.parse(new String(body, 8, jsonLength, StandardCharsets.UTF_8));
        Map info = json instanceof Map ? child((Map) json, "UploadInfo") : null;
        if (info == null || text((Map) json, "UserToken") == null) {
            return Reply.error("Invalid upload.");
        }
        byte[] data = Arrays.copyOfRange(body, 8 + jsonLength, body.length);
        Map result = new HashMap(info);
        if (data.length == 0) {
            result.put("ErrorCode", 1);
            return Reply.json(map("UploadInfo", result));
        }
        String name = mediaName(data);
        store.files.put("/media/" + name, data);
        Map media = map("MediaName", name, "FileLength", data.length);
        if (text(info, "Hash") != null) {
            store.mediaByHash.put(text(info, "Hash"), media);
        }
        result.putAll(media);
        result.put("ErrorCode", 0);
        return Reply.json(map("UploadInfo", result));
    }

    /** 26 characters from the content's digest, the length the app cuts media keys to. */
    static String mediaName(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return name.substring(0, 26);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
