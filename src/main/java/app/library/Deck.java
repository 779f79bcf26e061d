/*
 * Library deck record that moves between the generic HashMap form and typed fields through the
 * shared App mapper. `fromMap` and `loadFromMap` read server keys, `toMap` writes fields back, and
 * `copyFrom` copies one deck into another. The two directions are not symmetric: `loadFromMap`
 * never reads `sampleText`, `model` or `groupIds`, and `toMap` never writes `updatedDate`,
 * `version`, `downloadCount`, `featured`, `author` or `isOwner`. Line breaks in the description
 * are carried as "|" in map form.
 */
package app.library;

import app.util.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Deck {
    /**
     * Shared singleton whose `mapper` does the typed map reads and JSON conversion.
     */
    private static final App app = App.getInstance();
    
    public int id;
    public String name;
    public String description;
    public boolean isPublic;
    public int cardCount;
    public boolean hasPicture;
    public boolean hasSound;
    public Date updatedDate;
    public int version;
    public int downloadCount;
    public boolean featured;
    public String feedbackEmail;
    public int extendedOptions;
    public boolean protect;
    public boolean quizOnly;
    public boolean allowQuizUpload;
    public String headerText;
    public String text;
    public String sampleText;
    public String author;
    public boolean isOwner;
    public boolean isLocked;
    // The local deck's name, sent with DoesDeckForUserExist
    public String model;
    // Set once an edit of this deck is saved, so the Share Deck screen takes the saved copy
    public boolean changed;
    /**
     * Raw list sent as `groupIdArray` by `toMap`. It is separate from `groups`, which
     * `groupIdsString` and `copyFrom` use.
     */
    public ArrayList groupIds;
    // This one stores existing groups for each deck
    public ArrayList<Group> groups = new ArrayList();
    
    public static Deck fromMap(HashMap map) {
        // A null map yields null rather than an empty deck.
        if (map == null)
            return null;
        Deck deck = new Deck();
        deck.loadFromMap(map);
        return deck;
    }
    
    public void loadFromMap(HashMap map) {
        id = app.mapper.getInt(map, "id");
        name = app.mapper.getString(map, "name");
        description = app.mapper.getString(map, "description");
        // The reverse of the replacement in `toMap`. A description that itself contained "|" comes
        // back with a line break in that place.
        if (description != null)
            description = description.replace("|", "\n");
        isPublic = app.mapper.getBoolean(map, "isPublic");
        cardCount = app.mapper.getInt(map, "cardCount");
        hasPicture = app.mapper.getBoolean(map, "hasPicture");
        hasSound = app.mapper.getBoolean(map, "hasSound");
        long updatedDateSec = app.mapper.getLong(map, "updatedOnUnixSec");
        // The map gives seconds and Date takes milliseconds; for example, 90 becomes 90000.
        updatedDate = new Date(updatedDateSec * 1000);
        version = app.mapper.getInt(map, "version");
        downloadCount = app.mapper.getInt(map, "downloadCount");
        featured = app.mapper.getBoolean(map, "featured");
        feedbackEmail = app.mapper.getString(map, "feedbackEmail");
        extendedOptions = app.mapper.getInt(map, "extendedOptions");
        protect = app.mapper.getBoolean(map, "protect");
        quizOnly = app.mapper.getBoolean(map, "quizOnly");
        allowQuizUpload = app.mapper.getBoolean(map, "allowQuizUpload");
        headerText = app.mapper.getString(map, "headerText");
        text = app.mapper.getString(map, "text");
        author = app.mapper.getString(map, "author");
        isOwner = app.mapper.getBoolean(map, "isOwner");
    }
    
    public String groupIdsString() {
        // Each group adds "-" and its id, so groups 3 and 12 give "-3-12". A null or empty list
        // gives "".
        String ids = "";
        
        if (groups != null) {
            for (Object obj : groups) {
                Group group = (Group)obj;
                ids += "-" + group.id;
            }
        }
        
        return ids;
    }
    
    public HashMap toMap() {
        HashMap map = new HashMap();
        
        // `id` is always written, even when it is 0. Every other key is written only when the
        // value is non-null, true or non-zero, so false and zero values are left out of the map.
        map.put("id", id);
        if (name != null)
            map.put("name", name);
        if (description != null)
            map.put("description", description.replace("\n", "|"));
        if (isPublic)
            map.put("isPublic", isPublic);
        if (cardCount != 0)
            map.put("cardCount", cardCount);
        if (hasPicture)
            map.put("hasPicture", hasPicture);
        if (hasSound)
            map.put("hasSound", hasSound);
        if (feedbackEmail != null)
            map.put("feedbackEmail", feedbackEmail);
        if (extendedOptions != 0)
            map.put("extendedOptions", extendedOptions);
        if (protect)
            map.put("protect", protect);
        if (quizOnly)
            map.put("quizOnly", quizOnly);
        if (allowQuizUpload)
            map.put("allowQuizUpload", allowQuizUpload);
        if (headerText != null)
            map.put("headerText", headerText);
        if (text != null)
            map.put("text", text);
        if (sampleText != null)
            map.put("sampleText", sampleText);
        if (model != null)
            map.put("model", model);
        // An empty list is left out, the same as a null one.
        if (groupIds != null && groupIds.size() != 0)
            map.put("groupIdArray", groupIds);
        
        return map;
    }
    
    /**
     * `headerText`, `text`, `sampleText`, `model`, `changed` and `groupIds` keep their current
     * values, because they are not copied.
     */
    public void copyFrom(Deck deck) {
        id = deck.id;
        name = deck.name;
        description = deck.description;
        isPublic = deck.isPublic;
        cardCount = deck.cardCount;
        hasPicture = deck.hasPicture;
        hasSound = deck.hasSound;
        updatedDate = deck.updatedDate;
        version = deck.version;
        downloadCount = deck.downloadCount;
        featured = deck.featured;
        feedbackEmail = deck.feedbackEmail;
        extendedOptions = deck.extendedOptions;
        protect = deck.protect;
        quizOnly = deck.quizOnly;
        allowQuizUpload = deck.allowQuizUpload;
        author = deck.author;
        isOwner = deck.isOwner;
        // The existing list is refilled in place, so anything already holding this list sees the
        // new contents. The Group objects are shared with the source deck, not copied.
        groups.clear();
        groups.addAll(deck.groups);
    }
}
