/*
 * Part of the stand-in server (see StandInServer), for iSpeech's text to speech as TtsManager.downloadIspeech
 * calls it:
 *   GET https://api.ispeech.org/api/rest?apikey=<key>&action=convert&voice=<voice>&speed=<-10..10>&text=<text>
 * It answers 200 with an MP3 made from the request: an ID3 tag holding the text (TIT2) and voice (TPE1), then
 * silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) lasting about 60 ms per character at speed 0,
 * shorter when faster. A missing key, action or text is an error reply (not 200) in iSpeech's
 * result=error&code=&message= form.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ISpeechHandler implements HttpHandler {

    /** 144 * 128000 / 44100 bytes, no padding. */
    private static final int FRAME_BYTES = 417;
    private static final double FRAME_SECONDS = 1152 / 44100.0;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.readBody(exchange);
        if (!StandInHttp.path(exchange).equals("/api/rest")) {
            error(exchange, 404, 404, "Not found");
            return;
        }
        Map<String, List<String>> query = StandInHttp.query(exchange);
        String key = StandInHttp.first(query, "apikey");
        String action = StandInHttp.first(query, "action");
        String text = StandInHttp.first(query, "text");
        String voice = StandInHttp.first(query, "voice");
        if (key == null || key.isEmpty()) {
            error(exchange, 401, 1, "Invalid API key");
        } else if (!"convert".equals(action)) {
            error(exchange, 400, 4, "Invalid action");
        } else if (text == null || text.trim().isEmpty()) {
            error(exchange, 400, 5, "Text is required");
        } else {
            int speed = 0;
            try {
                speed = StandInHttp.first(query, "speed") == null ? 0 : Integer.parseInt(StandInHttp.first(query, "speed"));
            } catch (NumberFormatException e) {
                error(exchange, 400, 6, "Invalid speed");
                return;
            }
            StandInServer.reply(exchange, 200, "audio/mpeg", mp3(text, voice == null ? "" : voice, Math.max(-10, Math.min(10, speed))));
        }
    }

    static byte[] mp3(String text, String voice, int speed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] title = frame("TIT2", text);
        byte[] artist = frame("TPE1", voice);
        int size = title.length + artist.length;
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3);
        out.write(0);
        out.write(0);
        // The tag size is "syncsafe": 7 bits per byte.
        out.write(size >> 21 & 0x7f);
        out.write(size >> 14 & 0x7f);
        out.write(size >> 7 & 0x7f);
        out.write(size & 0x7f);
        out.write(title, 0, title.length);
        out.write(artist, 0, artist.length);
        double seconds = 0.3 + 0.06 * text.length() * (1 - speed * 0.05);
        int frames = Math.max(10, (int) Math.round(seconds / FRAME_SECONDS));
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xc0;
        for (int i = 0; i < frames; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** An ID3v2.3 text frame, UTF-16 with a byte order mark. */
    private static byte[] frame(String id, String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_16);
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = id.getBytes(StandardCharsets.ISO_8859_1);
        out.write(name, 0, 4);
        out.write(size >> 24 & 0xff);
        out.write(size >> 16 & 0xff);
        out.write(size >> 8 & 0xff);
        out.write(size & 0xff);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        String body = "result=error&code=" + code + "&message=" + java.net.URLEncoder.encode(message, "UTF-8");
        StandInServer.reply(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
