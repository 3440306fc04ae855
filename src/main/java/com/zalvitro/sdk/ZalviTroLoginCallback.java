/*
 * Receives a login result and a message, plus a Data holder whose fields start empty or false.
 */
package com.zalvitro.sdk;

/**
 * 登录结果回调：code 0 为成功，data 中带用户ID和会话ID
 */
public interface ZalviTroLoginCallback {
    class Data {
        public String userId = "";
        public String sessionId = "";
        public boolean isRegister = false;
    }

    void run(int code, String message, Data data);
}
