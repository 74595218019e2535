package com.tornerex.j_youtube;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool instead of the serial executor.
 */
public abstract class J_AsyncTaskParallel<P, G, R> extends AsyncTask<P, G, R> {

    @SafeVarargs
    public final AsyncTask<P, G, R> executeInParallel(P... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
