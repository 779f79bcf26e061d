package app.model;

/**
 * Type of AppSettings.sessionInfo. Nothing in the app creates one or calls a member of it.
 */
public class SessionInfo {
}
