/*
 * Part of the stand-in server (see StandInServer): the app maker's UI translations, POST /api/Translate on
 * https://langhost.example (LanguageStore.fetchLanguages / fetchTranslations).
 * - GetLanguages {TranslatorId?, LanguageId: 0}: LanguageArray, every language of ServerStore.languages.
 * - GetTranslations {TranslatorId?, LanguageId}: TranslationArray [{English, Translation}] of that language.
 * Replies echo "Action".
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranslateHandler extends ServiceHandler {

    public TranslateHandler(ServerStore store) {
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
            case "GetLanguages":
                return Reply.json(map("Action", action, "LanguageArray", new ArrayList(store.languages)));
            case "GetTranslations":
                Map<String, String> strings = store.translations.get((int) num(request, "LanguageId"));
                if (strings == null) {
                    return Reply.error("Language not found.");
                }
                List pairs = new ArrayList();
                for (Map.Entry<String, String> entry : strings.entrySet()) {
                    pairs.add(map("English", entry.getKey(), "Translation", entry.getValue()));
                }
                return Reply.json(map("Action", action, "TranslationArray", pairs));
            default:
                return Reply.error("Unknown action: " + action);
        }
    }
}
