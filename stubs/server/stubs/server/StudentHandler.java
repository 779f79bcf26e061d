/*
 * Part of the stand-in server (see StandInServer): the app maker's student service for partner builds, POST
 * /api/Student (AppSettings: ValidateStudentSID, LoginNoUnlock / LoginWithUnlock, UploadStats). Only student ids
 * registered in ServerStore.students are accepted (none are, unless a test adds one); a sign-in returns a token,
 * UploadStats needs it and keeps the stats in ServerStore.studentStats. Replies echo "action".
 */
package stubs.server;

import java.util.Map;

public class StudentHandler extends ServiceHandler {

    public StudentHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        Map request = call.json();
        String action = text(request, "action");
        if (action == null) {
            return Reply.error("Invalid request.");
        }
        if (action.equals("UploadStats")) {
            if (!store.studentTokens.containsKey(str(request, "token"))) {
                return Reply.error("Please log in again.");
            }
            store.studentStats.add(request);
            return Reply.json(map("action", action));
        }
        String student = text(request, "studentSID");
        if (student == null || !store.students.contains(student.trim())) {
            return Reply.error("Student ID not found.");
        }
        if (action.equals("ValidateStudentSID")) {
            return Reply.json(map("action", action));
        }
        if (action.equals("LoginNoUnlock") || action.equals("LoginWithUnlock")) {
            String token = store.newToken();
            store.studentTokens.put(token, student.trim());
            return Reply.json(map("action", action, "token", token));
        }
        return Reply.error("Unknown action: " + action);
    }
}
