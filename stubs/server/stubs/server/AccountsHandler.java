/*
 * Part of the stand-in server (see StandInServer): the app maker's account service, POST /api/Users (AccountService;
 * Cloud2Activity and TocflActivity). Actions Create, Login, LoginWithTemp, Forgot, UpdateEmail, UpdatePassword and
 * DeleteAccount on accounts kept by e-mail; every reply echoes "Action", a sign-in returns UserToken and Email.
 * Forgot sets a temporary password and "mails" it (ServerStore.outbox).
 */
package stubs.server;

import stubs.server.ServerStore.Account;

import java.util.Map;

public class AccountsHandler extends ServiceHandler {

    public AccountsHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        Map request = call.json();
        String action = text(request, "Action");
        if (action == null) {
            return Reply.error("Invalid request.");
        }
        String email = text(request, "Email");
        String password = text(request, "Password");
        String currentPassword = text(request, "CurrentPassword");
        Account account = email == null ? null : store.accounts.get(ServerStore.key(email));
        Account signedIn = text(request, "UserToken") == null ? null : store.accountTokens.get(text(request, "UserToken"));
        switch (action) {
            case "Create":
                if (email == null || !email.contains("@")) {
                    return Reply.error("Please enter a valid e-mail address.");
                }
                if (password == null) {
                    return Reply.error("Please enter a password.");
                }
                if (account != null) {
                    return Reply.error("An account with this e-mail address already exists.");
                }
                account = new Account();
                account.id = store.nextId();
                account.email = email.trim();
                account.password = password;
                account.tocfl = call.host.startsWith("vocab-service.");
                store.accounts.put(ServerStore.key(email), account);
                return signIn(action, account);
            case "Login":
                if (account == null || !account.password.equals(password)) {
                    return Reply.error("The e-mail address or password is incorrect.");
                }
                return signIn(action, account);
            case "LoginWithTemp":
                if (account == null || account.tempPassword == null || !account.tempPassword.equals(currentPassword)) {
                    return Reply.error("The e-mail address or temporary password is incorrect.");
                }
                if (password == null) {
                    return Reply.error("Please enter a new password.");
                }
                account.password = password;
                account.tempPassword = null;
                return signIn(action, account);
            case "Forgot":
                if (account != null) {
                    account.tempPassword = store.newTempPassword();
                    store.mail(account.email, "Password reset", "Your temporary password: " + account.tempPassword);
                }
                return Reply.json(map("Action", action));
            case "UpdateEmail":
                if (signedIn == null) {
                    return Reply.error("Please log in again.");
                }
                if (!signedIn.password.equals(currentPassword)) {
                    return Reply.error("The current password is incorrect.");
                }
                if (email == null || !email.contains("@")) {
                    return Reply.error("Please enter a valid e-mail address.");
                }
                if (account != null && account != signedIn) {
                    return Reply.error("An account with this e-mail address already exists.");
                }
                store.accounts.values().remove(signedIn);
                signedIn.email = email.trim();
                store.accounts.put(ServerStore.key(email), signedIn);
                return Reply.json(map("Action", action, "Email", signedIn.email));
            case "UpdatePassword":
                if (signedIn == null) {
                    return Reply.error("Please log in again.");
                }
                if (!signedIn.password.equals(currentPassword)) {
                    return Reply.error("The current password is incorrect.");
                }
                if (password == null) {
                    return Reply.error("Please enter a new password.");
                }
                signedIn.password = password;
                store.accountTokens.remove(text(request, "UserToken"));
                return Reply.json(map("Action", action, "UserToken", store.login(store.accountTokens, signedIn)));
            case "DeleteAccount":
                if (signedIn == null) {
                    return Reply.error("Please log in again.");
                }
                store.deleteAccount(signedIn);
                return Reply.json(map("Action", action));
            default:
                return Reply.error("Unknown action: " + action);
        }
    }

    private Reply signIn(String action, Account account) {
        return Reply.json(map("Action", action, "UserToken", store.login(store.accountTokens, account), "Email", account.email));
    }
}
