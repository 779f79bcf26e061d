package com.elrarix.flashcards;

import app.settings.AppSettings;

/**
 * The session's Google Drive sync sign-in, which GoogleLoginActivity clears before a new login:
 * the access token, refresh token and expiry AppSettings keeps (and saves) for Google.
 */
public class SessionManager {
	private static final SessionManager instance = new SessionManager();
	private final SyncState syncState = new SyncState();

	public static SessionManager getInstance() {
		return instance;
	}

	public SyncState getSyncState() {
		return syncState;
	}

	public static class SyncState {
		/** Drops the stored Google tokens, so nothing signs in with the old ones meanwhile. */
		public void reset() {
			AppSettings settings = AppSettings.getInstance();
			settings.googleTokenString = null;
			settings.googleRefreshTokenString = null;
			settings.googleTokenExpires = 0;
		}
	}
}
