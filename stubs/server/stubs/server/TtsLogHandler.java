/*
 * Part of the stand-in server (see StandInServer): the app maker's TTS usage log, POST /Flashcards/TTSLog.aspx on
 * https://vendor.example (TtsManager.sendUsageLog): lines "voice TAB Android TAB count TAB characters". The lines
 * are kept in ServerStore.ttsLog; the reply is "Ok".
 */
package stubs.server;

public class TtsLogHandler extends ServiceHandler {

    public TtsLogHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        if (!call.path.equalsIgnoreCase("/Flashcards/TTSLog.aspx") || !call.method.equals("POST")) {
            return Reply.notFound();
        }
        for (String line : call.text().split("\r\n")) {
            if (line.split("\t").length == 4) {
                store.ttsLog.add(line);
            }
        }
        return Reply.text("Ok");
    }
}
