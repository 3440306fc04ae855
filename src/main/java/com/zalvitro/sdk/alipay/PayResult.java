/*
 * Splits a raw result string into key={value} fields and keeps only resultStatus and memo. Other
 * keys are ignored, null input or a string with no match leaves both as empty strings, and when a
 * key repeats the last value wins.
 */
package com.zalvitro.sdk.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析支付结果字符串：resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
    // 一个值可以含有 ; 和 }，只有后面跟着下一个 key={ 或结尾时才结束
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    private String resultStatus = "";
    private String memo = "";

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher matcher = FIELD.matcher(rawResult);
        // Because of the lazy match and the lookahead, resultStatus={9000};memo={a};b} gives a
        // memo of a};b, since ;b} is not followed by a new key={.
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("memo")) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
