package app.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The signed-in shared-library user: groups holds LibraryGroup entries, groupNames maps a group
 * id (as text) to its name.
 */
public class UserInfo {
    public String username;
    public String nameShown;
    public String email;
    public boolean hasPrivateGroup;
    public ArrayList groups = new ArrayList();
    public HashMap groupNames = new HashMap();
}
