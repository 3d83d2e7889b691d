/*
 * A singleton that gathers beauty parameters as strings in four maps, chosen by a type from 0 to
 * 3, and tracks whether anything changed since the last dispatch. putParam stores a value and
 * raises the dirty flag on a new key or a changed value. When the flag is up, dispatchChanges
 * flattens all four maps into parallel key and value arrays, hands them to the listener and lowers
 * the flag. Both methods synchronize on the instance, so a dispatch never sees a half-written
 * update.
 */
package com.ralbevan.mobile.beautifysdk;

import java.util.HashMap;
import java.util.Map;

public class BeautyParamStore {

    private Map<String, String> effectParams = new HashMap<String, String>();
    private Map<String, String> filterParams = new HashMap<String, String>();
    private Map<String, String> stickerParams = new HashMap<String, String>();
    private Map<String, String> adjustParams = new HashMap<String, String>();

    /**
     * Callers pick keys by index; for example, FACE_KEYS[0] names the smoothing strength.
     */
    public static final String[] FACE_KEYS = {"touchSmoothStrength",
            "whitenStrength", "filterType", "filterStrength", "stickerType",
            "faceStrength", "eyeStrength"};
    public static final String[] IMG_KEYS = {"imgFormat", "rotation", "width",
            "height", "venusEnabled", "bvtResult", "inImgLength",
            "outImgLength"};
    public static final String[] FUNC_KEYS = {"toYuv", "toRender", "transData",
            "getOutData"};
    public static final String[] FILTER_KEYS = {"filterTextureLoad"};

    private boolean dirty = false;

    // static singleton instance
    private static volatile BeautyParamStore instance = null;

    // Return singleton instance
    public static BeautyParamStore getInstance() {
        // Double-checked creation: instance is volatile and the second check runs under the class
        // lock, so every thread ends up with one shared object.
        if (instance == null) {
            synchronized (BeautyParamStore.class) {
                if (instance == null) {
                    instance = new BeautyParamStore();
                }
            }
        }

        return instance;
    }

    public final void putParam(int type, String key, String value) {
        synchronized (this) {
            Map<String, String> tmp = null;

            boolean d = this.dirty;
            // A type outside 0 to 3 matches no map and is ignored; case 3 runs on into default,
            // which only breaks.
            switch (type) {
                case 0:
                    tmp = effectParams;
                    break;
                case 1:
                    tmp = filterParams;
                    break;
                case 2:
                    tmp = stickerParams;
                    break;
                case 3:
                    tmp = adjustParams;
                default:
                    break;
            }
            if (tmp != null) {
                boolean isDifferent = true;
                String origin = tmp.put(key, value);
                if (origin != null) {
                    // Once the flag is up it stays up until dispatch. Otherwise only a changed
                    // value raises it: storing "30" twice after a dispatch leaves it down, while
                    // "30" followed by "40" raises it.
                    isDifferent = d || !origin.equals(value);
                }
                this.dirty = isDifferent;
            }
            return;
        }

    }

    public final void dispatchChanges(BIGOBeautify.ParamsCallback listener) {
        synchronized (this) {
            if (this.dirty) {
                // The arrays hold every stored entry, not just the changed ones, in the order
                // group 0, 1, 2, 3; within each group the order is HashMap iteration order.
                String[] keys = new String[effectParams.size()
                        + filterParams.size() + stickerParams.size()+adjustParams.size()];
                String[] values = new String[effectParams.size()
                        + filterParams.size() + stickerParams.size()+adjustParams.size()];
                int i = 0;
                for (Map.Entry<String, String> param : effectParams.entrySet()) {
                    keys[i] = param.getKey();
                    values[i] = param.getValue();
                    i++;
                }
                for (Map.Entry<String, String> param : filterParams.entrySet()) {
                    keys[i] = param.getKey();
                    values[i] = param.getValue();
                    i++;
                }
                for (Map.Entry<String, String> param : stickerParams.entrySet()) {
                    keys[i] = param.getKey();
                    values[i] = param.getValue();
                    i++;
                }
                for (Map.Entry<String, String> param : adjustParams.entrySet()) {
                    keys[i] = param.getKey();
                    values[i] = param.getValue();
                    i++;
                }
                // The listener runs while the store's lock is held, so putParam calls from other
                // threads wait until it returns.
                listener.onParams(keys, values);
                // The flag is lowered only after the listener returns; if the listener throws, the
                // flag stays up and the next call reports again.
                this.dirty = false;
            }
        }

    }

}
