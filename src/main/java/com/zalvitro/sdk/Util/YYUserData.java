/*
 * Holds the current session's player and role state in static fields, and one saved account per
 * instance as read from or written to the account table. The password field keeps the stored form:
 * plain text on API 23 and later, and YYEncryptDecrypt output below that. The two methods convert
 * between the stored form and clear text.
 */
package com.zalvitro.sdk.Util;

import android.os.Build;

public class YYUserData {
    //当前玩家信息
    public static String s_curUserName = "";
    public static String s_curPassword = "";
    public static String s_curUserId = "";
    public static boolean s_isLogin = false;
    public static boolean s_isRegister = false;
    //用户是否绑定过手机
    public static boolean s_isBindPhone = false;
    //是否有显示托管公告入口
    public static boolean s_isShowLogo = false;
    //是否显示浮点
    public static boolean s_isShowFloat = false;
    //标题
    public static String s_affiche_title = "";
    //内容
    public static String s_affiche_content = "";
    //是否显示防沉迷入口
    public static boolean s_isShowCertification = false;
    //是否已经防沉迷
    public static boolean s_isCertification = false;
    //当前角色信息
    public static String s_serverId = "";
    public static String s_roleId = "";
    public static String s_roleName = "";
    public static String s_roleLevel = "";

    //保存的玩家
    public int id = 0;
    public String userName = "";
    public String password = "";
    public boolean isLogin = false;
    public String time = "";

    public String GetSrcPassword() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return password;
        }else {
            return YYEncryptDecrypt.decrypt(password);
        }
    }

    /**
     * Set passwords through this method rather than assigning the field directly, so the stored
     * form matches what GetSrcPassword undoes.
     */
    public void SetSrcPassword(String password) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            this.password = password;
        }else {
            this.password = YYEncryptDecrypt.encrypt(password);
        }
    }
}
