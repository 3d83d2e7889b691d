/*
 * Stand-in for the outside common library (sg.bigo.common), which no registry serves:
 * getDeviceId() gives a stable id for this device: Android's ANDROID_ID, or else a random id
 * kept in the app's preferences, using the context handed to sg.bigo.common.z.z.y.
 */
package sg.bigo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public final class CommonUtils {
    private static final String PREFS = "sg_bigo_common";
    private static final String KEY_DEVICE_ID = "device_id";

    private static String sDeviceId;

    private CommonUtils() {
    }

    public static synchronized String getDeviceId() {
        if (sDeviceId != null) {
            return sDeviceId;
        }
        Context context = sg.bigo.common.z.z.y.context();
        if (context == null) {
            // no context yet: an id for this process only, not kept
            return UUID.randomUUID().toString();
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            id = sp.getString(KEY_DEVICE_ID, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                sp.edit().putString(KEY_DEVICE_ID, id).apply();
            }
        }
        sDeviceId = id;
        return id;
    }
}
