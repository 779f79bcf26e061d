package com.elrarix.flashcards.sync;

/**
 * The Google OAuth client GoogleLoginActivity signs in with, as QuizletApi and CramApi give theirs.
 * The redirect is the installed-app "out of band" one: Google then ends on a page whose title is
 * "Success code=<code>", which GoogleLoginActivity.checkTitle reads.
 */
public abstract class GoogleOAuthConfig {

	public static String getClientId() {
		return "YOUR_GOOGLE_CLIENT_ID";
	}

	public static String getRedirectUri() {
		return "urn:ietf:wg:oauth:2.0:oob";
	}
}
