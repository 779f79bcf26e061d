/*
 * Chooses UTC or the default time zone for cached formatters.
 */
package app.model2;

public enum DateZone { Utc, Local }
