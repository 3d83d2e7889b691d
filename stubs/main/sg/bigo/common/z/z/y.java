/*
 * Stand-in for the outside common library (sg.bigo.common), which no registry serves: its
 * initialiser, called with a Context by LbsImpl. It keeps the application context that the
 * library's context-free calls (CommonUtils.getDeviceId, ForegroundTracker) work from.
 */
package sg.bigo.common.z.z;

import android.content.Context;

public final class y {
    private static final y INSTANCE = new y();

    private volatile Context appContext;

    public static y z() {
        return INSTANCE;
    }

    public void z(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /** The context given to z(Context), or null before it. */
    public static Context context() {
        return INSTANCE.appContext;
    }
}
