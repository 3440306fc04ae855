/*
 * Performs blocking HTTP GET requests on the looper thread this handler is built with, then hands
 * each result to its callback on the main thread. A request arrives as a Message whose what is the
 * request type, whose data bundle carries the url under "url" and whose obj is the callback. A
 * static, lock-guarded set records pending callbacks: httpGet adds one before connecting,
 * disconnect removes one, and the main-thread step calls back only if the callback is still in the
 * set. Calling disconnect after a request starts but before delivery therefore suppresses its
 * callback.
 */
package com.zalvitro.sdk.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class YYHttpHandler extends Handler {

    private static ReentrantLock s_lock = new ReentrantLock();
    private static HashSet<YYUtil.HttpCallback> s_requestSet = new HashSet<YYUtil.HttpCallback>();

    YYHttpHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        Bundle bundle = msg.getData();
        String url = bundle.getString("url");
        final YYUtil.HttpCallback callback = (YYUtil.HttpCallback)msg.obj;
        httpGet(msg.what, url, callback);
    }

    public void httpGet(final int requestType, String urlStr, final YYUtil.HttpCallback callback) {
        s_lock.lock();
        s_requestSet.add(callback);
        s_lock.unlock();
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        // Stays -1 with an empty result string when any exception occurs; it becomes 0 only on
        // HTTP 200.
        int resultCode = -1;
        String resultStr = "";
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            in = new  InputStreamReader(conn.getInputStream());
            int reponseCode = conn.getResponseCode();
            if(reponseCode == 200) {
                resultCode = 0;
                BufferedReader buffReader = new BufferedReader(in);
                String strRead = null;
                resultStr = "";
                // Lines are joined with their line breaks dropped, so a body of two lines "a" and
                // "b" yields "ab".
                while((strRead = buffReader.readLine()) != null) {
                    resultStr += strRead;
                }
            } else {
                YYUtil.getInstance().logs("request net error 错误码：" + reponseCode);
                resultStr = "错误码：" + reponseCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            YYUtil.getInstance().logs("request connect fail " + e.getMessage());
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
        final int finalResultCode = resultCode;
        final String finalResultStr = resultStr;
        YYUtil.runMainThread(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    s_lock.lock();
                    // The set is shared across threads, and the lock is released before the
                    // callback runs, so callback code never runs while the lock is held.
                    if(s_requestSet.contains(callback)) {
                        s_requestSet.remove(callback);
                        s_lock.unlock();
                        callback.httpCallback(requestType, finalResultCode, finalResultStr);
                    } else {
                        s_lock.unlock();
                    }
                }
            }
        });
    }

    public static void disconnect(YYUtil.HttpCallback callback) {
        s_lock.lock();
        s_requestSet.remove(callback);
        s_lock.unlock();
    }
}
