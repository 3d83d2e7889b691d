/*
 * Stand-in for the outside common library (sg.bigo.common), which no registry serves: tracks
 * started activities through Application.ActivityLifecycleCallbacks (registered on the context
 * handed to sg.bigo.common.z.z.y) and tells its listeners when the app enters the foreground
 * (first started activity) or the background (last one stopped).
 */
package sg.bigo.common.app.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static final ForegroundTracker INSTANCE = new ForegroundTracker();

    private final CopyOnWriteArrayList<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered;
    private int started;

    public static ForegroundTracker getInstance() {
        return INSTANCE;
    }

    public void addListener(ForegroundListener listener) {
        register();
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    private synchronized void register() {
        if (registered) {
            return;
        }
        Context context = sg.bigo.common.z.z.y.context();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    private void notifyListeners(boolean isForeground) {
        for (ForegroundListener l : listeners) {
            l.markForeground(isForeground);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            notifyListeners(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            notifyListeners(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
