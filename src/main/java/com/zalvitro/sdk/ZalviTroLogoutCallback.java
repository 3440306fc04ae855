/*
 * A single-method interface, so callers can pass a no-argument lambda.
 */
package com.zalvitro.sdk;

/**
 * 登出通知回调
 */
public interface ZalviTroLogoutCallback {
    void run();
}
