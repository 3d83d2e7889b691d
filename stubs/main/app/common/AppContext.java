/*
 * Stand-in for the outside app.common library (no registry serves it): holds the application
 * context. init() takes it from the running process through android.app.ActivityThread.
 */
package app.common;

import android.content.Context;

public final class AppContext {
    public static volatile Context context;

    private AppContext() {
    }

    public static synchronized void init() {
        if (context != null) {
            return;
        }
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                context = (Context) app;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            android.util.Log.e("AppContext", "no current application: " + e);
        }
    }
}
