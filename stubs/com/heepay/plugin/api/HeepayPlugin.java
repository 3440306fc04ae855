/*
 * Stand-in for the Heepay payment plug-in (the payment service can't be had here).
 * It records the payment asked for and pays nothing; the real plug-in answers later through
 * the activity's onActivityResult with result code 4128.
 */
package com.heepay.plugin.api;

import android.app.Activity;

public class HeepayPlugin {
    /** The last payment asked for: "tokenId,agentId,billNo,payType". */
    public static String s_lastPayInfo = null;

    public static void pay(Activity activity, String payInfo) {
        s_lastPayInfo = payInfo;
    }
}
