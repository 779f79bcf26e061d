/*
 * Library group record converted between HashMap form and typed fields through the shared App
 * mapper. `fromMap` and `loadFromMap` read server keys; the `isOwner` key fills `owned`. `toMap`
 * writes the editable fields. It skips null, false and zero values, except `id` and `deckIdArray`,
 * which it always writes. `copyFrom` copies the loaded fields and refills `deckIdList` in place.
 */
package app.library;

import app.util.App;

import java.util.ArrayList;
import java.util.HashMap;

public class Group {
    private static final App app = App.getInstance();
    
    public int id;
    public String name;
    public String altName;
    public String description;
    public String password;
    public boolean membersCanUpload;
    public boolean protect;
    public boolean allowQuizUpload;
    public String defaultFolder;
    public String createDateStr;
    /**
     * Written as `clearPassword` only when true. No method here reads it back or copies it.
     */
    public boolean clearPassword;
    public ArrayList deckIds;
    public String author;
    public boolean owned;
    public boolean belongs;
    public boolean hasPassword;
    public boolean isPublic;
    public boolean hasSound;
    public boolean hasPicture;
    
    /**
     * Holds Deck objects. `copyFrom` copies this list, while `toMap` sends `deckIds` instead.
     */
    public ArrayList<Deck> deckIdList = new ArrayList();
    // The group's join codes (PromoCode)
    public ArrayList<PromoCode> decks = new ArrayList();
    // Set once the group's join codes or decks have been fetched
    public boolean codesLoaded, decksLoaded;
    
    public static Group fromMap(HashMap map) {
        if (map == null)
            return null;
        Group group = new Group();
        group.loadFromMap(map);
        return group;
    }
    
    public void loadFromMap(HashMap map) {
        id = app.mapper.getInt(map, "id");
        name = app.mapper.getString(map, "name");
        altName = app.mapper.getString(map, "altName");
        description = app.mapper.getString(map, "description");
        password = app.mapper.getString(map, "password");
        membersCanUpload = app.mapper.getBoolean(map, "membersCanUpload");
        protect = app.mapper.getBoolean(map, "protect");
        defaultFolder = app.mapper.getString(map, "defaultFolder");
        allowQuizUpload = app.mapper.getBoolean(map, "allowQuizUpload");
        createDateStr = app.mapper.getString(map, "createDateStr");
        author = app.mapper.getString(map, "author");
        // The server key is `isOwner`, which differs from the field name.
        owned = app.mapper.getBoolean(map, "isOwner");
        belongs = app.mapper.getBoolean(map, "belongs");
        hasPassword = app.mapper.getBoolean(map, "hasPassword");
    }
    
    public HashMap toMap() {
        HashMap map = new HashMap();
        
        map.put("id", id);
        if (name != null)
            map.put("name", name);
        if (altName != null)
            map.put("altName", altName);
        if (description != null)
            map.put("description", description);
        if (password != null)
            map.put("password", password);
        if (membersCanUpload)
            map.put("membersCanUpload", membersCanUpload);
        if (protect)
            map.put("protect", protect);
        if (defaultFolder != null)
            map.put("defaultFolder", defaultFolder);
        if (allowQuizUpload)
            map.put("allowQuizUpload", allowQuizUpload);
        if (createDateStr != null)
            map.put("createDateStr", createDateStr);
        if (clearPassword)
            map.put("clearPassword", clearPassword);
        // Unlike the other keys, `deckIdArray` is always sent. A null list is replaced by an empty
        // one, and that list is stored in the field, so calling `toMap` changes the object.
        if (deckIds == null)
            deckIds = new ArrayList();
        map.put("deckIdArray", deckIds);
        
        return map;
    }
    
    /**
     * `password`, `clearPassword`, `deckIds`, `isPublic`, `hasSound`, `hasPicture`, `decks` and
     * the two loaded flags are not copied.
     */
    public void copyFrom(Group group) {
        id = group.id;
        name = group.name;
        altName = group.altName;
        description = group.description;
        membersCanUpload = group.membersCanUpload;
        protect = group.protect;
        allowQuizUpload = group.allowQuizUpload;
        defaultFolder = group.defaultFolder;
        createDateStr = group.createDateStr;
        author = group.author;
        owned = group.owned;
        belongs = group.belongs;
        hasPassword = group.hasPassword;
        // Refilled in place; the Deck objects are shared with the source group.
        deckIdList.clear();
        deckIdList.addAll(group.deckIdList);
    }
}
