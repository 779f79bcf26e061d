/*
 * A plain data holder with public fields and no behaviour: callers read and write the fields
 * directly or set them all at once through the full constructor.
 */
package app.model;

/**
 * A shared-library group as the GetUserInfo reply lists it, and the group being edited.
 */
public class LibraryGroup {
    public int id;
    public String name;
    public String code;
    public String description;
    public String password;
    public boolean browsable;
    public boolean canUpload;
    public boolean hasPassword;
    public boolean clearPassword;

    /**
     * Leaves every field at its Java default: id 0, strings null, flags false.
     */
    public LibraryGroup() {
    }

    /**
     * Stores each argument unchanged in its same-named field.
     */
    public LibraryGroup(int id, String name, String code, String description, String password, boolean browsable,
                        boolean canUpload, boolean hasPassword, boolean clearPassword) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.description = description;
        this.password = password;
        this.browsable = browsable;
        this.canUpload = canUpload;
        this.hasPassword = hasPassword;
        this.clearPassword = clearPassword;
    }
}
