/*
 * Holds the outcome of one download as filled by downloadFile: the bytes on success, or a
 * non-empty error text with content left null.
 */
package app.onedrive;

import app.model2.ByteString;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadResult {
    private ByteString content;
    private String error;

    public DownloadResult() {
        error = "";
    }

    public final ByteString getContent() {
        return content;
    }

    public final String getError() {
        return error;
    }

    public final void setContent(ByteString value) {
        content = value;
    }

    public final void setError(String error) {
        Intrinsics.checkNotNullParameter(error, "<set-?>");
        this.error = error;
    }
}
