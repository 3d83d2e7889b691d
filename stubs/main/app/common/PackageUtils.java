/*
 * Stand-in for the outside app.common library (no registry serves it): the name of the process
 * this code runs in.
 */
package app.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public final class PackageUtils {
    private static String sProcessName;

    private PackageUtils() {
    }

    public static synchronized String currentProcessName() {
        if (sProcessName != null) {
            return sProcessName;
        }
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        Context context = AppContext.context;
        if (TextUtils.isEmpty(name) && context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
            if (infos != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.pid == pid) {
                        name = info.processName;
                    }
                }
            }
            if (TextUtils.isEmpty(name)) {
                name = context.getPackageName();
            }
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        sProcessName = name;
        return name;
    }
}
