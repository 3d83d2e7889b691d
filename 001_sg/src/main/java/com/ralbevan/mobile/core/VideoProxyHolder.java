package com.ralbevan.mobile.core;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

/**
 * Holds one proxy, created when the class loads, and a process-wide enabled flag that starts as
 * false.
 */
public final class VideoProxyHolder {
    /**
     * YYVideoJniProxy 的唯一实例
     */
    private static YYVideoJniProxy proxy = new YYVideoJniProxy();

    /**
     * 提供全局唯一的 YYVideoJniProxy 实例
     * @return 单例的 YYVideoJniProxy
     */
    public static YYVideoJniProxy getProxy() {
        return proxy;
    }

    private static boolean enabled = false;

    /**
     * @return 是否已启用
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * @param on true - 启用；false - 禁用
     */
    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
// vi: sw=4 ts=4 et
