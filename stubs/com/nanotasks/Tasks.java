// Stand-in for the nanotasks library (not served by a registry): runs work on a background thread, hands its result or error to the completion on the main thread.
package com.nanotasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Tasks {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nanotasks");
        t.setDaemon(true);
        return t;
    });

    private Tasks() {
    }

    public static <T> void executeInBackground(final Context context, final BackgroundWork<T> work,
                                               final Completion<T> completion) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                final T result = work.doInBackground();
                main.post(() -> completion.onSuccess(context, result));
            } catch (final Exception e) {
                main.post(() -> completion.onError(context, e));
            }
        });
    }
}
