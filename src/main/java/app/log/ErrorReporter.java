/*
 * Writes error messages to the Android log; the constructor is private, so the one instance is
 * reached through the static factory field.
 */
package app.log;

import android.util.Log;

public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public final void report(String message) {
        Log.e(TAG, message);
    }

    public static final class Factory {
        private final ErrorReporter instance = new ErrorReporter();

        private Factory() {
        }
        /**
         * Returns the same instance on every call.
         */
        public final ErrorReporter getInstance() {
            return instance;
        }
    }
    public static final Factory factory = new Factory();
}
