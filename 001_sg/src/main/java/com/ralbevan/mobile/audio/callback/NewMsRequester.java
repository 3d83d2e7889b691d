/*
 * Callback interface whose single method, requestNewMS, takes no arguments and returns nothing.
 */
package com.ralbevan.mobile.audio.callback;

public interface NewMsRequester {
    void requestNewMS();
}
