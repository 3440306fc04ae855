/*
 * Stand-in for the Alipay payment SDK's PayTask (the payment service can't be had here).
 * It pays nothing: every pay() answers unpaid ("resultStatus={6001}", cancelled by the user),
 * unless a test's own call to answerNextPay() has set the one next answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String s_nextAnswer = null;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        String answer = s_nextAnswer;
        s_nextAnswer = null;
        return answer != null ? answer : "resultStatus={6001};memo={用户取消};result={}";
    }

    /** For a test's own call only: the next pay() returns this result string. */
    public static void answerNextPay(String result) {
        s_nextAnswer = result;
    }
}
