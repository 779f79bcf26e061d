/*
 * Provides typed lookups over maps produced by json-simple, plus conversion between JSON text and
 * HashMap. Each getter returns a default (null, false or 0) when the key is missing or holds
 * another type, so callers need no casts of their own. parseJson produces the maps these getters
 * read, and toJsonString writes one back out.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils {
    /**
     * Behaves the same as getArrayList; json-simple arrays extend ArrayList, so parsed arrays
     * match.
     */
    public ArrayList getList(HashMap dict, String name) {
        Object val = dict.get(name);
        if (val != null && val instanceof ArrayList)
            return (ArrayList)val;
        else
            return null;
    }

    public HashMap getHashMap(HashMap dict, String name) {
        Object val = dict.get(name);
        if (val != null && val instanceof HashMap)
            return (HashMap)val;
        else
            return null;
    }

    public ArrayList getArrayList(HashMap dict, String name) {
        Object val = dict.get(name);
        if (val != null && val instanceof ArrayList)
            return (ArrayList)val;
        else
            return null;
    }

    /**
     * Numbers count as true when their int value is non-zero, so 1 gives true and 0.4 gives false.
     */
    public boolean getBoolean(HashMap dict, String name) {
        Object val = dict.get(name);
        if (val != null && val instanceof Boolean)
            return (boolean)val;
        else if (val != null && val instanceof Number)
            return ((Number) val).intValue() != 0;
        else
            return false;
    }

    /**
     * Numbers are narrowed with intValue, so 2.9 gives 2 and a long beyond the int range wraps.
     */
    public int getInt(HashMap dict, String name) {
        Object val = dict.get(name);
        if (val != null && val instanceof Number)
            return ((Number) val).intValue();
        else
            return 0;
    }

    public long getLong(HashMap dict, String name) {
        Object val = dict.get(name);
        if (val != null && val instanceof Number)
            return ((Number) val).longValue();
        else
            return 0;
    }

    public String getString(HashMap dict, String name) {
        return getStringOrNullIfEmpty(dict, name, true);
    }

    /**
     * When returnNullIfEmpty is true, an empty string is reported as null, which is what getString
     * relies on.
     */
    public String getStringOrNullIfEmpty(HashMap dict, String name, boolean returnNullIfEmpty) {
        Object val = dict.get(name);
        if (val != null && val instanceof String) {
            if (!returnNullIfEmpty)
                return (String) val;
            else if (((String)val).length() != 0)
                return (String)val;
            else
                return null;
        } else
            return null;
    }

    /**
     * Only a top-level object is returned, and a JSON array, scalar or syntax error gives null.
     * The cast holds because json-simple objects extend HashMap.
     */
    public HashMap parseJson(String jsonStr) {
        if (jsonStr == null) {
            return null;
        } else {
            JSONParser parser = new JSONParser();
            HashMap dict;
            try {
                Object parsed = parser.parse(jsonStr);
                dict = parsed instanceof HashMap ? (HashMap)parsed : null;
            } catch (ParseException e) {
                return null;
            }
            return dict;
        }
    }

    public String toJsonString(HashMap dict) {
        if (dict == null) {
            return null;
        } else {
            // Entries are copied into a JSONObject so that json-simple serializes nested maps and
            // lists.
            JSONObject obj = new JSONObject();
            obj.putAll(dict);
            return obj.toJSONString();
        }
    }
}
