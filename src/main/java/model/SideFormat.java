package model;

/**
 * The format of one card side (Deck's sideFormats, one per side).
 */
public class SideFormat {
}
