/*
 * Wraps each account call as one request: fill an AccountRequest, turn it into a key-value map
 * with toMap, and hand it to AppHelper.startApiRequest with an action name and the caller's
 * statuses string. Each wrapper callback passes a transport error straight through. Otherwise it
 * reads the reply with AccountRequest.parse, and for create, the two login paths, email change and
 * password change it copies the returned token or email into the shared settings and saves them.
 * The caller's callback always gets null as its second argument, so success is signalled only by a
 * null first argument. clearSession undoes the stored sign-in state.
 */
package app.sync;

import callbacks.Callback;

import app.settings.AppContext;
import app.settings.AppHelper;

import java.util.HashMap;

/** Invokes the cloud portal's account APIs. */
public abstract class AccountService 
{
	/**
	 * Shared context whose settings object holds the signed-in state (cloudSyncOn, accountId,
	 * cloudEmail) that these methods read and rewrite.
	 */
	private static AppContext store = AppContext.getInstance();

	//-- Services
	//

	public static void createAccount(final String userEmail, final String password, final String statuses, final Callback callback) {
		AccountRequest req = new AccountRequest();
		req.email = userEmail;
		req.password = password;
		AppHelper.startApiRequest("Create", req.toMap(), "Users", statuses, new Callback() {
			@Override
			public void onResult(Object error, Object results) {
				if (error != null) {
					callback.onResult(error, null); // error
				} else {
					// A reply without a transport error still counts as a failure unless it
					// carries a non-empty UserToken. extractError also stores the session, so a
					// null message here means the user is now signed in.
					String errorMsg = extractError((HashMap)results);
					callback.onResult(errorMsg, null);
				}
			}});
	}

	public static void login(final String userEmail, final String password, final String statuses, final Callback callback) {
		AccountRequest req = new AccountRequest();
		req.email = userEmail;
		req.password = password;
		AppHelper.startApiRequest("Login", req.toMap(), "Users", statuses, new Callback() {
			@Override
			public void onResult(Object error, Object results) {
				if (error != null) {
					callback.onResult(error, null); // error
				} else {
					String errorMsg = extractError((HashMap)results);
					callback.onResult(errorMsg, null);
				}
			}});
	}

	public static void loginWithTemp(final String userEmail, final String tempPassword, final String newPassword, final String statuses, final Callback callback) {
		AccountRequest req = new AccountRequest();
		req.email = userEmail;
		// The temporary password travels as CurrentPassword and the new one as Password, the same
		// pairing updatePassword uses.
		req.currentPassword = tempPassword;
		req.password = newPassword;
		AppHelper.startApiRequest("LoginWithTemp", req.toMap(), "Users", statuses, new Callback() {
			@Override
			public void onResult(Object error, Object results) {
				if (error != null) {
					callback.onResult(error, null); // error
				} else {
					String errorMsg = extractError((HashMap)results);
					callback.onResult(errorMsg, null);
				}
			}});
	}
	
	public static void forgotPassword(final String userEmail, final String statuses, final Callback callback) {
		AccountRequest req = new AccountRequest();
		req.email = userEmail;
		AppHelper.startApiRequest("Forgot", req.toMap(), "Users", statuses, new Callback() {
			@Override
			public void onResult(Object error, Object results) {
				if (error != null) {
					callback.onResult(error, null); // error
				} else {
					// Any reply without a transport error counts as success; the reply body is not
					// read and no settings change.
					callback.onResult(null, null);
				}
			}});
	}
	
	public static void updateEmail(final String password, final String newEmail, final String statuses, final Callback callback) {
		AccountRequest req = new AccountRequest();
		// Sends the stored accountId as UserToken; if it is null, toMap leaves the key out of the
		// request.
		req.userToken = store.settings.accountId; // user must be logged in
		req.currentPassword = password;
		req.email = newEmail;
		AppHelper.startApiRequest("UpdateEmail", req.toMap(), "Users", statuses, new Callback() {
			@Override
			public void onResult(Object error, Object results) {
				HashMap map = (HashMap) results;
				if (error != null) {
					callback.onResult(error, null); // error
				} else {
				    AccountRequest resp = AccountRequest.parse(map);
				    String email = resp.email;
				    // Success requires the reply to echo a non-empty Email. Only then is it saved
				    // as cloudEmail, and accountId stays as it was.
				    if (email == null || email.length() == 0) {
				    	callback.onResult("Invalid response from server.", null);
				    } else {
				    	// got the new email
				    	store.settings.cloudEmail = resp.email;
				    	store.settings.saveSettings();
				    	callback.onResult(null, null);
				    }
				}
			}});
	}
	
	public static void updatePassword(final String currentPassword, final String newPassword, final String statuses, final Callback callback) {
		AccountRequest req = new AccountRequest();
		req.userToken = store.settings.accountId; // user must be logged in
		req.currentPassword = currentPassword;
		req.password = newPassword;
		AppHelper.startApiRequest("UpdatePassword", req.toMap(), "Users", statuses, new Callback() {
			@Override
			public void onResult(Object error, Object results) {
				HashMap map = (HashMap) results;
				if (error != null) {
					callback.onResult(error, null); // error
				} else {
				    AccountRequest resp = AccountRequest.parse(map);
				    String userToken = resp.userToken;
				    if (userToken == null || userToken.length() == 0) {
				    	callback.onResult("Invalid response from server.", null);
				    } else {
				    	// got the new token
				    	store.settings.accountId = resp.userToken;
				    	store.settings.saveSettings();
				    	callback.onResult(null, null);
				    }
				}
			}});
	}
	
	public static void deleteAccount(final String statuses, final Callback callback) {
		AccountRequest req = new AccountRequest();
		req.userToken = store.settings.accountId; // user must be logged in
		AppHelper.startApiRequest("DeleteAccount", req.toMap(), "Users", statuses, new Callback() {
			@Override
			public void onResult(Object error, Object results) {
				HashMap map = (HashMap) results;
				if (error != null) {
					callback.onResult(error, null); // error
				} else {
					// Stored settings are left as they are here; clearing them is done separately
					// through clearSession.
					callback.onResult(null, null);
				}
			}});
	}
	
	public static void clearSession() 
	{
        // Resets the three fields that extractError sets and saves them, returning the settings to
        // the signed-out state.
        store.settings.cloudSyncOn = false;
		store.settings.accountId = null;
		store.settings.cloudEmail = null;
		store.settings.saveSettings();
	}

	/**
	 * Returns null on success and a message otherwise. Example: a reply with a non-empty UserToken
	 * turns sync on, stores the token and the reply's Email, and returns null. A reply with no
	 * UserToken or an empty one returns "Invalid response from server." and leaves the settings
	 * untouched.
	 */
	private static String extractError(HashMap results) 
	{
		String errorMsg = null;
	    AccountRequest resp = AccountRequest.parse(results);
	    String userToken = resp.userToken; // get the actual token string
	    if (userToken == null || userToken.length() == 0) {
	    	errorMsg = "Invalid response from server.";
	    } else {
	    	// got the token
            store.settings.cloudSyncOn = true;
			store.settings.accountId = resp.userToken;
			store.settings.cloudEmail = resp.email;
			store.settings.saveSettings();
	    }
	    return errorMsg;
	}

	/**
	 * One shape serves both requests and replies: the six fields map to the capitalised keys
	 * Action, Email, Password, Name, CurrentPassword and UserToken.
	 */
	public static class AccountRequest {
		//-- Request fields
		public String action;
		public String email;
		public String currentPassword;
		public String password;
		public String name;
		public String userToken;

		//-- conversion functions 
		//
    	public static AccountRequest parse(HashMap data) {
            // Every field is read whether or not its key is present, so what a missing key yields
            // depends on store.getString.
            AccountRequest self = new AccountRequest();
            self.action = 			store.getString(data, "Action");
            self.email = 			store.getString(data, "Email");
            self.password = 		store.getString(data, "Password");
            self.name =             store.getString(data, "Name");
            self.currentPassword = 	store.getString(data, "CurrentPassword");
            self.userToken = 		store.getString(data, "UserToken");
    		return self;
    	}
    	
    	public HashMap toMap() {
    	    // Null fields are skipped, so each request carries only the keys its caller set; for
    	    // forgotPassword that is Email alone.
    	    HashMap map = new HashMap();
        	if (action != null) map.put("Action", action);
        	if (email != null) map.put("Email", email);
        	if (password != null) map.put("Password", password);
        	if (name != null) map.put("Name", name);
        	if (currentPassword != null) map.put("CurrentPassword", currentPassword);
        	if (userToken != null) map.put("UserToken", userToken);
    		return map;
    	}
	}

}
