/*
 * Stand-in for the outside app.common library (no registry serves it): a Handler on the main
 * looper.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private MainHandler() {
    }
}
