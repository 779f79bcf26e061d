/*
 * Group join-code record converted to and from HashMap form through the shared App mapper, with
 * helpers for display. `formattedCode` splits a nine-character code into groups of three.
 * `singleLineNotes` flattens the notes onto one line. `toMap` writes `id` always and other fields
 * only when they are non-null or non-zero.
 */
package app.library;

import app.util.App;

import java.util.HashMap;
import java.util.Locale;

public class PromoCode {
    private static final App app = App.getInstance();
    
    public int id;
    public int groupId;
    public String code;
    public int useLimit;
    public int useCount;
    public String notes;
    public String createDateStr;
    public int status;
    public int flags;
    // How many codes CreateCodes makes from this one
    public int codeCount;
    
    public static PromoCode fromMap(HashMap map) {
        if (map == null)
            return null;
        PromoCode promoCode = new PromoCode();
        promoCode.loadFromMap(map);
        return promoCode;
    }
    
    public String formattedCode() {
        if (code == null)
            return null;
        // Only codes of exactly nine characters are grouped: "ABCDEFGHI" becomes "ABC DEF GHI".
        // Any other length is returned unchanged.
        if (code.length() != 9)
            return code;
        return String.format(Locale.US, "%s %s %s", code.substring(0, 3),
            code.substring(3, 6), code.substring(6));
    }
    
    public void loadFromMap(HashMap map) {
        id = app.mapper.getInt(map, "id");
        groupId = app.mapper.getInt(map, "groupId");
        code = app.mapper.getString(map, "code");
        useLimit = app.mapper.getInt(map, "useLimit");
        useCount = app.mapper.getInt(map, "useCount");
        notes = app.mapper.getString(map, "notes");
        createDateStr = app.mapper.getString(map, "createDateStr");
    }
    
    public HashMap toMap() {
        HashMap map = new HashMap();
        
        // A zero `useLimit` or `useCount` is omitted rather than sent as 0.
        map.put("id", id);
        if (groupId != 0)
            map.put("groupId", groupId);
        if (code != null)
            map.put("code", code);
        if (useLimit != 0)
            map.put("useLimit", useLimit);
        if (useCount != 0)
            map.put("useCount", useCount);
        if (notes != null)
            map.put("notes", notes);
        if (createDateStr != null)
            map.put("createDateStr", createDateStr);
        
        return map;
    }
    
    public String singleLineNotes() {
        if (notes == null)
            return null;
        // Replace new-lines with a space instead of remove them
        return notes.replace("\n", " ");
    }
    
    /**
     * `status`, `flags` and `codeCount` are not copied.
     */
    public void copyFrom(PromoCode promoCode) {
        id = promoCode.id;
        groupId = promoCode.groupId;
        code = promoCode.code;
        useLimit = promoCode.useLimit;
        useCount = promoCode.useCount;
        notes = promoCode.notes;
        createDateStr = promoCode.createDateStr;
    }
}
