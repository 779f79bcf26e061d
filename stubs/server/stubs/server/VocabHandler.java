/*
 * Part of the stand-in server (see StandInServer): the app maker's TOCFL vocabulary service, POST /api/Vocab on
 * https://vocab-service.example (PinyinHelper, WordListActivity, WordListStore).
 * - GetWordLists: WordListArray, every list of ServerStore.wordLists.
 * - GetListText {WordListId}: WordListArray with exactly that list (and its Text).
 * - GetUpdates {LastSyncServerDate, InstalledWordListIdList, OnlyIfNoWordListUpdate}: the VocabArray / CharArray /
 *   SentcArray entries modified after that date and the installed word lists changed since, with HasUpdate,
 *   HasWordListUpdate and CurrentServerDate; a word list update with OnlyIfNoWordListUpdate is only announced.
 * - Feedback {Feedback{...}}: kept in ServerStore.feedback.
 * Replies echo "Action".
 */
package stubs.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers each POST by its "Action" field from in-memory ServerStore lists: word lists by id,
 * update entries whose ModifiedDate parses to a time after LastSyncServerDate, and installed lists
 * whose stored date is later than it; feedback is appended to the store with Service set to Vocab.
 * An absent or unparsable ModifiedDate counts as time zero, so such an entry is sent only when
 * LastSyncServerDate is negative.
 */
public class VocabHandler extends ServiceHandler {

    public VocabHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        Map request = call.json();
        String action = text(request, "Action");
        if (action == null) {
            return Reply.error("Invalid request.");
        }
        switch (action) {
            case "GetWordLists":
                return Reply.json(map("Action", action, "WordListArray", new ArrayList(store.wordLists)));
            case "GetListText":
                for (Map list : store.wordLists) {
                    if (num(list, "Id") == num(request, "WordListId")) {
                        List one = new ArrayList();
                        one.add(list);
                        return Reply.json(map("Action", action, "WordListArray", one));
                    }
                }
                return Reply.error("Word list not found.");
            case "GetUpdates":
                return updates(request);
            case "Feedback":
                Map feedback = new HashMap(child(request, "Feedback") == null ? request : child(request, "Feedback"));
                feedback.put("Service", "Vocab");
                store.feedback.add(feedback);
                return Reply.json(map("Action", action));
            default:
                return Reply.error("Unknown action: " + action);
        }
    }

    private Reply updates(Map request) {
        long since = num(request, "LastSyncServerDate");
        Map reply = map("Action", "GetUpdates", "CurrentServerDate", store.processDate());
        boolean hasUpdate = false;
        for (Map.Entry<String, List<Map>> kind : store.vocabUpdates.entrySet()) {
            List changed = new ArrayList();
            for (Map entry : kind.getValue()) {
                if (modified(str(entry, "ModifiedDate")) > since) {
                    changed.add(entry);
                }
            }
            hasUpdate |= !changed.isEmpty();
            reply.put(kind.getKey(), changed);
        }
        List installed = new ArrayList();
        String ids = str(request, "InstalledWordListIdList");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            for (Map list : store.wordLists) {
                if (id.trim().equals(str(list, "Id")) && store.wordListDates.getOrDefault((int) num(list, "Id"), 0L) > since) {
                    installed.add(list);
                }
            }
        }
        boolean listUpdate = !installed.isEmpty();
        if (listUpdate && flag(request, "OnlyIfNoWordListUpdate")) {
            return Reply.json(map("Action", "GetUpdates", "HasUpdate", true, "HasWordListUpdate", true,
                    "CurrentServerDate", reply.get("CurrentServerDate")));
        }
        reply.put("WordListArray", installed);
        reply.put("HasUpdate", hasUpdate || listUpdate);
        reply.put("HasWordListUpdate", listUpdate);
        return Reply.json(reply);
    }

    private static long modified(String isoDate) {
        if (isoDate == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(isoDate).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
