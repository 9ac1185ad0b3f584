/*
 * Logs exceptions and errors with their stack traces at error level under the ErrorReporter tag.
 */
package app.core.helper;

import android.util.Log;

public class ErrorReporter {
    public static final String TAG = "ErrorReporter";

    public static void reportException(Exception exception) {
        Log.e(TAG, "exception", exception);
    }

    public static void reportError(Error error) {
        Log.e(TAG, "error", error);
    }
}
