/*
 * Runs doInBackground on a new thread and posts onPostExecute with its result to the main looper.
 * A throwable from doInBackground is swallowed and passed on as a null result, so overrides cannot
 * tell failure from a real null.
 */
package com.velvenia.classic;

import android.os.Handler;
import android.os.Looper;

public abstract class Async<P, G, R> {

    protected abstract R doInBackground(P... params);

    public final Async<P, G, R> execute(P... params) {
        // Bound to the main looper, so execute() may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run () {
                R out = null;
                try {
                    out = doInBackground(params);
                } catch (Throwable ig) {}
                final R result = out;
                handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
        return this;
    }

    protected void onPostExecute(R result) {
    }

}
