/*
 * Styles that DateTime.Factory maps to parse patterns.
 */
package app.model2;

public enum DateStyle {
    LocalStandard,
    LocalWithTime,
    LocalNoYear,
    FixedOD,
    FixedODWithMsec
}
