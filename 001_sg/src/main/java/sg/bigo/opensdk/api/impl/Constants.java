/*
 * Holds SDK-wide flags and the default log tag, and builds per-class tags such as
 * "AV_SDK_ChannelUserManager" from the simple class name.
 */
package sg.bigo.opensdk.api.impl;

import sg.bigo.opensdk.BuildConfigFlags;

public class Constants {
    public static final String TAG = "AV_SDK"; //默认的tag
    /**
     * Set by Debugger.enableDebug and read there to decide which logger to install.
     */
    public static boolean DEBUG_ENABLED = false; //对外提供接口打开debug信息输出
    public static boolean CONSTRAIN_THREAD = false;
    public static final boolean RELEASE_VER = true; //用于判断是否为release版本
    public static final boolean DEBUG_RT_MODE = false;
    public static boolean SUPPORT_VIDEO = BuildConfigFlags.SUPPORT_VIDEO;

    public static String getLogTag(Class clz) {
        return TAG + "_" + clz.getSimpleName();
    }
}
