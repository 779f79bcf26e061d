/*
 * Public-field holder for a document's title, path, MIME type, raw bytes, untyped lists, attribute
 * map, selection flag and source Deck.
 */
package app.model;

import app.deck.Deck;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentInfo {
    public UserInfo state;
    public String title;
    public String path;
    public int count;
    public String mimeType;
    public ArrayList entries;
    public HashMap attributes;
    public ArrayList links;
    public byte[] data;
    public boolean selected;
    public Deck source;
}
