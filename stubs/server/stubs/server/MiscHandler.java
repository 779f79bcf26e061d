/*
 * Part of the stand-in server (see StandInServer): the app maker's small endpoints beside sync.
 * - POST /api/Misc {Action:"GetVideos"}: VideoArray [{Id, SortOrder, Name, Url, Desc, Text}] (GenericActivity).
 * - POST /api/Log {UserToken, Url, Action, DurationInSec, ByteCount, Message}: kept in ServerStore.syncLogs
 *   (SyncManager.postToServer after a failed request; the reply is not read).
 * - POST /api/QuizResult (QuizResultActivity's report): kept in ServerStore.quizResults.
 * - POST /api/ImageSearch {searchText}: urlArray, the image URLs ServerStore.images holds for the words searched.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MiscHandler extends ServiceHandler {

    public MiscHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        Map request = call.json();
        if (request == null) {
            return Reply.error("Invalid request.");
        }
        String path = call.path.toLowerCase();
        if (path.startsWith("/api/log")) {
            store.syncLogs.add(request);
            return Reply.json(map("Action", "Log"));
        }
        if (path.startsWith("/api/quizresult")) {
            store.quizResults.add(request);
            return Reply.json(map("Action", "QuizResult"));
        }
        if (path.startsWith("/api/imagesearch")) {
            List urls = new ArrayList();
            String searched = text(request, "searchText");
            for (Map.Entry<String, List<String>> entry : store.images.entrySet()) {
                if (searched != null && searched.toLowerCase().contains(entry.getKey().toLowerCase())) {
                    urls.addAll(entry.getValue());
                }
            }
            return Reply.json(map("urlArray", urls));
        }
        if ("GetVideos".equals(str(request, "Action"))) {
            return Reply.json(map("Action", "GetVideos", "VideoArray", new ArrayList(store.videos)));
        }
        return Reply.error("Unknown action: " + str(request, "Action"));
    }
}
