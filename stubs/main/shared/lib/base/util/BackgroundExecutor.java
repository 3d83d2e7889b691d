/*
 * Stand-in for the outside shared.lib.base.util library (no registry serves it): the background
 * runner. submit runs each task on one worker thread, in the order submitted; a task that
 * throws is logged and the next one runs.
 */
package shared.lib.base.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "background-executor");
        t.setDaemon(true);
        return t;
    });

    private BackgroundExecutor() {
    }

    /** type and priority are accepted as callers pass them; all tasks share the one worker. */
    public static void submit(int type, Function0<Unit> task, int priority) {
        EXECUTOR.execute(() -> {
            try {
                task.invoke();
            } catch (Throwable t) {
                android.util.Log.e("BackgroundExecutor", "task failed", t);
            }
        });
    }
}
