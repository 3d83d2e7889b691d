/*
 * An Android Service that clients bind to in-process and use to enter or leave the foreground.
 * onBind returns a LocalBinder whose getService hands back this instance, and callers then use
 * startServiceForeground and stopServiceForeground. An AtomicBoolean records whether
 * startServiceForeground put the service in the foreground, so stopping only calls stopForeground
 * when needed. On API levels below 18, onCreate looks up foreground methods by reflection and
 * starts the foreground with an empty Notification.
 */
package com.ralbevan.mobile.mediasdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ralbevan.mobile.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class YYMediaService extends Service {
    private static final String TAG = "yy-media";
    /**
     * One binder per service instance; every bind call returns this same object.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Set only by startServiceForeground and cleared by stopServiceForeground.
     */
    private AtomicBoolean isStartForeground = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();

        // Only devices below API 18 take the reflective path, and lookup must happen before the
        // compat start uses the Method fields.
        if (Build.VERSION.SDK_INT < 18) { //JELLY_BEAN_MR2
            initForeground();
            startForegroundCompat();
        }

        Logger.info(TAG, "[YYMediaService]created.");
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "[YYMediaService]destroying..");
        super.onDestroy();
        // Leaves the foreground, removing the notification, if startServiceForeground had put the
        // service there.
        stopServiceForeground();
        Logger.info(TAG, "[YYMediaService]destroyed.");
    }

    public void startServiceForeground(int id, Notification notification) {
        // Any earlier foreground state is cleared first, so a null notification leaves the service
        // in the background.
        stopServiceForeground();
        if (null != notification) {
            startForeground(id, notification);
            isStartForeground.set(true);
        }
    }

    public void stopServiceForeground() {
        if (isStartForeground.get()) {
            // The true argument also removes the ongoing notification.
            stopForeground(true);
            isStartForeground.set(false);
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        YYMediaService getService() {
            return YYMediaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "[YYMediaService]on bind by yymedia client.");
        return mBinder;
    }

    private static final Class<?>[] mSetForegroundSignature = new Class[]{
        boolean.class
    };

    private static final Class<?>[] mStartForegroundSignature = new Class[]{
        int.class, Notification.class
    };

    private static final Class<?>[] mStopForegroundSignature = new Class[]{
        boolean.class
    };

    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    protected void startForegroundCompat() {
        if (mStartForeground != null) {
            // The notification id is 2 << 9 = 1024, paired with an empty Notification.
            mStartForegroundArgs[0] = Integer.valueOf(2 << 9);
            mStartForegroundArgs[1] = new Notification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }
        // Fallback used when startForeground was not found during initForeground.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    protected void stopForegroundCompat() {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    private void initForeground() {
        try {
            // getMethod finds public methods, including inherited ones; if either lookup fails,
            // both fields are cleared so the start and stop wrappers use setForeground together.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            mStopForeground = null;
            mStartForeground = null;
            Logger.info("yy-biz", "", e);
        }
        try {
            // Looked up only when the startForeground/stopForeground pair could not be found.
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            Logger.info("yy-biz", "", e);
        }
    }

    private void invokeMethod(Method method, Object[] args) {
        try {
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException; it is logged and swallowed, so onCreate continues.
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Logger.info("yy-biz", "invokeMethod", e);
        } catch (IllegalAccessException e) {
            Logger.info("yy-biz", "invokeMethod", e);
        }
    }
}
