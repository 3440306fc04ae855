/*
 * Shared helper for the SDK: init fetches the server configuration, saved accounts live in SQLite
 * through YYSQLiteHelper, input checks show a toast on failure, and the URL builders form each
 * request. Every request goes through httpGet to one background HandlerThread that is created
 * lazily, and its callback comes back later. buildUrl puts s_serverUrl in front of the path, and
 * only init sets it, so URLs built before init have no server prefix. The s_ statics carry state
 * between calls: the current pay details feed getSignUrl, and init fills the flags in YYUserData.
 */
package com.zalvitro.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zalvitro.sdk.ZalviTroManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * SDK核心：服务器配置、http请求、本地帐号、输入校验、请求地址
 */
public class YYUtil {

    /**
     * resultCode 0 means the request got a reply; init treats any other value as a failure and
     * resultStr as the error text.
     */
    public interface HttpCallback {
        void httpCallback(int requestType, int resultCode, String resultStr);
    }

    //当前打开的界面类型
    public static int s_acitvityType = 0;
    //是否首次启动 1是 0否
    public static int s_isfirstStart = 0;
    //当前支付信息
    public static double s_payMoney = 0;
    /**
     * These fields and s_payMoney are read when the sign URL is built, so they must be set before
     * getSignUrl is called.
     */
    public static String s_goodsName = "";
    public static String s_userOrderId = "";
    public static String s_userData = "";

    private static final String TAG = "ZalviTroSDK";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Passed as the message's what, which tells the requests apart on the handler thread.
     */
    private static final int REQUEST_INIT = 0;
    private static final int REQUEST_REPORT = 9;

    private static YYUtil s_instance = new YYUtil();
    /**
     * Null until the first httpGet, which creates the thread and this handler.
     */
    private static YYHttpHandler s_httpHandler = null;
    /**
     * Empty until init reads it from the config.
     */
    private static String s_serverUrl = "";
    private static Random s_random = new Random();

    //服务器开放的支付方式
    private List<Integer> m_payTypes = new ArrayList<Integer>();

    public static YYUtil getInstance() {
        return s_instance;
    }

    public void logs(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Always posts, so the runnable runs later even when the caller is already on the main thread.
     */
    public static void runMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * 交给后台线程上的YYHttpHandler执行，结果在主线程回调
     */
    public static synchronized void httpGet(int requestType, String url, HttpCallback callback) {
        // Because the method is synchronized, two first calls at once cannot each start their own
        // thread.
        if (s_httpHandler == null) {
            HandlerThread thread = new HandlerThread("YYHttpHandler");
            thread.start();
            s_httpHandler = new YYHttpHandler(thread.getLooper());
        }
        // Packs the request for YYHttpHandler: the type as what, the callback as obj, and the URL
        // as a bundle entry named url.
        Message msg = s_httpHandler.obtainMessage(requestType, callback);
        Bundle data = new Bundle();
        data.putString("url", url);
        msg.setData(data);
        s_httpHandler.sendMessage(msg);
    }

    /**
     * 获取服务器配置，成功后才算初始化完成
     */
    public void init(Activity activity) {
        s_serverUrl = ZalviTroManager.getConfig("xy_server_url");
        // Sends s_isfirstStart as the first parameter, so it must be set before init runs.
        httpGet(REQUEST_INIT, buildUrl("init", "first", "" + s_isfirstStart), new HttpCallback() {
            @Override
            public void httpCallback(int requestType, int resultCode, String resultStr) {
                // A failed request only logs, and s_isInit stays false.
                if (resultCode != 0) {
                    logs("init fail: " + resultStr);
                    return;
                }
                try {
                    JSONObject jsonArg = new JSONObject(resultStr);
                    if (jsonArg.getInt("ret") != 0) {
                        logs("init fail: " + jsonArg.optString("msg"));
                        return;
                    }
                    JSONObject data = jsonArg.getJSONObject("data");
                    JSONArray payTypes = data.getJSONArray("pay_types");
                    // Cleared first so a second init replaces the list instead of adding to it.
                    m_payTypes.clear();
                    for (int i = 0; i < payTypes.length(); i++) {
                        m_payTypes.add(payTypes.getInt(i));
                    }
                    // Any key missing below throws JSONException, which is caught further down,
                    // and then s_isInit stays false even though the pay types are already
                    // replaced.
                    YYUserData.s_isShowFloat = data.getInt("show_float") == 1;
                    YYUserData.s_isShowLogo = data.getInt("show_logo") == 1;
                    YYUserData.s_isShowCertification = data.getInt("show_idauth") == 1;
                    YYUserData.s_affiche_title = data.getString("affiche_title");
                    YYUserData.s_affiche_content = data.getString("affiche_content");
                    // Set last, so init only counts as done once every field has been read.
                    ZalviTroManager.s_isInit = true;
                } catch (JSONException e) {
                    logs("init fail: " + e.getMessage());
                }
            }
        });
    }

    public boolean isOpenPayType(int payType) {
        return m_payTypes.contains(payType);
    }

    public int getPayTypeSize() {
        return m_payTypes.size();
    }

    /**
     * The first type the server listed, or 0 when none are open.
     */
    public int getPayType() {
        return m_payTypes.isEmpty() ? 0 : m_payTypes.get(0);
    }

    /********************************************************************/
    //本地保存的帐号，最新的在前
    public List<YYUserData> getUserDataList(Context context) {
        // Sorted newest first; ID DESC breaks ties, because the stored time only goes down to
        // seconds and two saves in the same second would otherwise tie.
        return new YYSQLiteHelper(context).queryData(null,
                YYSQLiteHelper.LAST_TIME + " DESC, " + YYSQLiteHelper.ID + " DESC");
    }

    /**
     * Linear scan with an exact, case-sensitive match; returns null when the name is not saved.
     */
    public YYUserData getUserData(Context context, String userName) {
        for (YYUserData user : getUserDataList(context)) {
            if (user.userName.equals(userName)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Removes only the first match, which is enough because saveUserData keeps one row per name.
     */
    public void deleteUserData(Context context, String userName) {
        YYUserData user = getUserData(context, userName);
        if (user != null) {
            new YYSQLiteHelper(context).deleteData(user.id);
        }
    }

    public void saveUserData(Context context, String userName, String password) {
        saveUserData(context, userName, password, false);
    }

    /**
     * 每个帐号一行，重新保存的排到最前；超过MAX_COUNT时删除最旧的
     */
    public void saveUserData(Context context, String userName, String password, boolean isLogin) {
        // Deleting first keeps one row per account and gives the new row the newest time, so it
        // sorts to the front.
        deleteUserData(context, userName);
        YYUserData user = new YYUserData();
        user.userName = userName;
        user.SetSrcPassword(password);
        user.isLogin = isLogin;
        user.time = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        YYSQLiteHelper helper = new YYSQLiteHelper(context);
        helper.saveData(user);
        List<YYUserData> list = getUserDataList(context);
        // The list is newest first, so rows from index MAX_COUNT on are the oldest. For example,
        // if MAX_COUNT were 5 and six rows existed, only index 5 would be deleted.
        for (int i = YYSQLiteHelper.MAX_COUNT; i < list.size(); i++) {
            helper.deleteData(list.get(i).id);
        }
    }

    /********************************************************************/
    //输入校验，不合法时提示并返回false
    private static boolean check(Context context, String value, String regex, String hint) {
        // A null value fails and shows the hint like any other mismatch.
        if (value != null && value.matches(regex)) {
            return true;
        }
        Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean checkNameAndPassword(Context context, String name, String password) {
        // && stops at the first failure, so only one toast is shown: the name's, if both fields
        // are bad.
        return check(context, name, "[A-Za-z0-9_]{6,20}", "帐号须为6-20位字母、数字或下划线")
                && checkPassword(context, password);
    }

    public static boolean checkPassword(Context context, String password) {
        // Unlike the account name, the password may not contain an underscore.
        return check(context, password, "[A-Za-z0-9]{6,20}", "密码须为6-20位字母或数字");
    }

    public static boolean checkPhoneName(Context context, String phone) {
        // Exactly 11 digits, the first of which is 1.
        return check(context, phone, "1[0-9]{10}", "请输入正确的11位手机号");
    }

    public static boolean checkPhoneNameAndPassword(Context context, String phone, String password) {
        return checkPhoneName(context, phone) && checkPassword(context, password);
    }

    public static boolean checkCode(Context context, String code) {
        return check(context, code, "[0-9]{4,6}", "请输入4-6位数字验证码");
    }

    /********************************************************************/
    public static String randNumberStr(int length) {
        // Each step appends one digit from 0 to 9, and a length of 0 or less gives an empty
        // string.
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < length; i++) {
            str.append(s_random.nextInt(10));
        }
        return str.toString();
    }

    public static long dateToTimestamp(String date) {
        try {
            // A string that does not fit yyyy-MM-dd HH:mm:ss gives 0.
            return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    //API 19 以下的JSONArray没有remove
    public static void JSONArray_remove(int index, JSONArray array) throws Exception {
        // Reaches the private values list by reflection; this throws if the field is not there.
        Field values = JSONArray.class.getDeclaredField("values");
        values.setAccessible(true);
        ((List<?>) values.get(array)).remove(index);
    }

    /**
     * 上报当前帐号的角色信息，结果只记日志
     */
    public void onReport(boolean isLogin) {
        // Reads the current user and role from YYUserData, so those must be filled before the
        // report is made.
        String url = buildUrl("report", "user_id", YYUserData.s_curUserId, "server_id", YYUserData.s_serverId,
                "role_id", YYUserData.s_roleId, "role_name", YYUserData.s_roleName, "role_level", YYUserData.s_roleLevel);
        httpGet(REQUEST_REPORT, url, new HttpCallback() {
            @Override
            public void httpCallback(int requestType, int resultCode, String resultStr) {
                logs("report resultCode:" + resultCode + ", resultStr:" + resultStr);
            }
        });
    }

    /********************************************************************/
    //请求地址：服务器地址 + 路径 + ? + 参数(UTF-8编码)
    private static String buildUrl(String path, String... params) {
        StringBuilder url = new StringBuilder(s_serverUrl).append(path)
                .append("?app_id=").append(encode(ZalviTroManager.getAppId()));
        // Takes name and value pairs; a trailing name without a value is dropped. For example,
        // ("a","1","b") adds only &a=1. Names are added as they are, and only values are encoded.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String getLoginUrl(Context context, String userName, String password) {
        return buildUrl("login", "user_name", userName, "password", password);
    }

    public static String getRegisterUrl(Context context, String userName, String password, String code) {
        return buildUrl("register", "user_name", userName, "password", password, "code", code);
    }

    public static String getModifyUrl(Context context, String userName, String password, String newPassword, String code) {
        return buildUrl("modify", "user_name", userName, "password", password, "new_password", newPassword, "code", code);
    }

    public static String getSendCodeUrl(Context context, String userName, String phone, String type) {
        return buildUrl("code", "user_name", userName, "phone", phone, "type", type);
    }

    public static String getBindingMobile(Context context, String userName, String phone, String code) {
        return buildUrl("bind", "user_name", userName, "phone", phone, "code", code);
    }

    public static String getCertificationUrl(Context context, String realName, String idCard) {
        // The account name comes from the current login, not from a parameter.
        return buildUrl("idauth", "user_name", YYUserData.s_curUserName, "real_name", realName, "id_card", idCard);
    }

    public static String getPayOrderUrl(Context context) {
        return buildUrl("orders", "user_id", YYUserData.s_curUserId);
    }

    public static String getSignUrl(Context context, int payType) {
        // Money is written with Java's double format, so 6 becomes 6.0 and 19.99 stays 19.99.
        return buildUrl("sign", "user_id", YYUserData.s_curUserId, "pay_type", "" + payType,
                "money", "" + s_payMoney, "goods_name", s_goodsName, "out_trade_no", s_userOrderId,
                "extra", s_userData, "server_id", YYUserData.s_serverId, "role_id", YYUserData.s_roleId);
    }
}
