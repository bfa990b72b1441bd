/*
 * Runs a load on the background executor and delivers its value or error through the main
 * executor. The supplied current flag is checked before loading and again before delivering, so a
 * stale request reports CancellationException instead of its result.
 */
package com.branovan.onestop.mobile;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

/** Loads on an injected background executor and completes on an injected main executor. */
final class MusicBrowserLoader {
    interface Load<T> {
        T run() throws Exception;
    }

    interface Result<T> {
        void complete(T value, Exception error);
    }

    static <T> void run(Executor background, Executor main, BooleanSupplier current,
            Load<T> load, Result<T> result) {
        try {
            background.execute(() -> {
                T value = null;
                Exception error = null;
                try {
                    if (!current.getAsBoolean()) throw new CancellationException();
                    value = load.run();
                } catch (Exception e) {
                    error = e;
                }
                // Copies into final locals because value and error are reassigned, and lambdas
                // capture only effectively final variables.
                T loaded = value;
                Exception loadError = error;
                main.execute(() -> {
                    // The flag may have turned false during the load; the loaded value is then
                    // dropped.
                    if (!current.getAsBoolean()) {
                        result.complete(null, new CancellationException());
                    } else {
                        result.complete(loaded, loadError);
                    }
                });
            });
        } catch (RejectedExecutionException e) {
            // The background executor refused the load; report the failure
            // on the main executor instead of leaving the request pending.
            main.execute(() -> result.complete(null, e));
        }
    }
}
