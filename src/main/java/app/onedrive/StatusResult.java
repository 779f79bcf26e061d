/*
 * Outcome of getItemStatus: exists is set only when metadata was fetched and describes a folder;
 * error stays empty on success and on a 404 failure.
 */
package app.onedrive;

import kotlin.jvm.internal.Intrinsics;

public final class StatusResult {
    private boolean exists;
    private String error;

    public StatusResult() {
        error = "";
    }

    public final String getError() {
        return error;
    }

    public final boolean isExists() {
        return exists;
    }

    public final void setError(String error) {
        Intrinsics.checkNotNullParameter(error, "<set-?>");
        this.error = error;
    }

    public final void setExists(boolean exists) {
        this.exists = exists;
    }
}
