/*
 * Result of listing a folder: the collected entries, or a non-empty error, in which case
 * listFolder leaves items empty.
 */
package app.onedrive;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ListResult
{
    private ArrayList<FileItem> items = new ArrayList<>();
    private String error = "";

    public final String getError()
    {
        return error;
    }

    public final ArrayList<FileItem> getItems()
    {
        return items;
    }

    public final void setError(String v)
    {
        Intrinsics.checkNotNullParameter(v, "<set-?>");
        error = v;
    }
}
