/*
 * Account record converted between HashMap form and typed fields through the shared App mapper.
 * `fromMap` returns null for a null map, and otherwise fills every field from the key of the same
 * name. `toMap` writes `id` always and each string only when it is non-null.
 */
package app.library;

import app.util.App;

import java.util.HashMap;

public class User {
    private static final App app = App.getInstance();
    
    public int id;
    public String userToken;
    public String username;
    public String password;
    public String publicName;
    public String email;
    public String currentPassword;
    
    public static User fromMap(HashMap map) {
        if (map == null)
            return null;
        User user = new User();
        user.loadFromMap(map);
        return user;
    }
    
    public void loadFromMap(HashMap map) {
        id = app.mapper.getInt(map, "id");
        userToken = app.mapper.getString(map, "userToken");
        username = app.mapper.getString(map, "username");
        password = app.mapper.getString(map, "password");
        publicName = app.mapper.getString(map, "publicName");
        email = app.mapper.getString(map, "email");
        currentPassword = app.mapper.getString(map, "currentPassword");
    }
    
    /**
     * Uses the same keys as `loadFromMap`, so a map read in and written back keeps its `id` and
     * its non-null string values.
     */
    public HashMap toMap() {
        HashMap map = new HashMap();
        
        map.put("id", id);
        if (userToken != null)
            map.put("userToken", userToken);
        if (username != null)
            map.put("username", username);
        if (password != null)
            map.put("password", password);
        if (publicName != null)
            map.put("publicName", publicName);
        if (email != null)
            map.put("email", email);
        if (currentPassword != null)
            map.put("currentPassword", currentPassword);
        
        return map;
    }
}
