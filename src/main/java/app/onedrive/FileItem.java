/*
 * Describes one file or folder entry built by listFolder from a drive listing. Its fields are set
 * through setters. id and name start as empty strings rather than null.
 */
package app.onedrive;

import kotlin.jvm.internal.Intrinsics;

public final class FileItem {
    private String id;
    private String name;
    private int size;
    /**
     * Value of DateTime.getTime() for the item's lastModifiedDateTime, or 0 when that text could
     * not be parsed.
     */
    private long lastModified;
    /**
     * True when the listing entry carried a folder object.
     */
    private boolean folder;

    public FileItem() {
        id = "";
        name = "";
    }

    public final void setFolder(boolean folder) {
        this.folder = folder;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final String getName() {
        return name;
    }

    public final int getSize() {
        return size;
    }

    public final boolean isFolder() {
        return folder;
    }

    public final void setId(String id) {
        Intrinsics.checkNotNullParameter(id, "<set-?>");
        this.id = id;
    }

    public final void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final void setSize(int size) {
        this.size = size;
    }
}
