/*
 * Holds SDK switches and settings. reset restores disabled, a 10 second timeout, log level 1 and
 * debug and force-refresh off, and the constructor calls it. getInstance returns the public static
 * instance and throws until that field is assigned.
 */
package com.ralbevan.mobile.sdk.core;

public final class SdkConfig {

    public boolean enabled = false;
    public int timeoutSeconds;
    public int logLevel;
    public boolean debugMode = false;
    public boolean useCache = false;
    public boolean forceRefresh = false;

    public static SdkConfig instance;

    public SdkConfig() {
        reset();
    }

    public final void reset() {
        this.enabled = false;
        this.timeoutSeconds = 10;
        this.logLevel = 1;
        this.debugMode = false;
        this.forceRefresh = false;
    }

    public static SdkConfig getInstance() {

        if (instance == null) {
            // The constructor never assigns instance, so creating a config does not make
            // getInstance succeed.
            throw new IllegalStateException("SdkConfig not initialized yet!");
        }
        return instance;
    }
}
// vi: sw=4 ts=4 et
