package app.core.util;

import android.os.AsyncTask;

/**
 * Work that runs off the main thread and hands its result back on it. BackgroundTask.Status is
 * AsyncTask's.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
