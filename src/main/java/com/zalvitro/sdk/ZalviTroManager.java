/*
 * Static entry point that a host game calls for SDK setup, login, payment, the floating menu and
 * lifecycle events. init reads the app id and key from manifest meta-data. On Android 6.0 and
 * later it may request missing runtime permissions and stop early; in that case a permission
 * result or a 5-second timer calls init again, and the rest of setup then starts the crash handler
 * and runs YYUtil's init on the UI thread. login and pay store their arguments in YYUtil static
 * fields and set s_acitvityType, then start ZalviTroActivity, which reads that type to choose its
 * screen. init must run first because m_activity is used by getConfig, the delayed re-init and
 * onResume. login, pay and the float methods do nothing but show a toast and log unless s_isInit
 * is true.
 */
package com.zalvitro.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.heepay.plugin.exception.CrashHandler;
import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.floating.FloatPresentImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

    public class ZalviTroManager {
        //接口版本
        public static String SDK_VERSION = "3.2.4";
        public static boolean s_isInit = false; //是否初始化完成
        protected static boolean s_isDebug = false; //是否是调试模式
        /**
         * Acts as a run-once guard: the permission result and the 5-second timer both check and
         * set it, so only the first of them calls init again and the second does nothing.
         */
        protected static boolean s_Authorized = false;//动态获取权限
        protected static ZalviTroManager s_instance = new ZalviTroManager();
        /**
         * These are non-final statics, and ZalviTroActivity.onCreate compares s_acitvityType
         * against their current values.
         */
        public static int ACTIVITY_TYPE_LOGIN = 0;
        public static int ACTIVITY_TYPE_PAY = 1;
        public static int ACTIVITY_TYPE_FLOAT = 2;

        //游戏ID
        protected static String s_appId = "";
        //应用密钥
        protected static String s_appKey = "";
        //应用标识
        protected static String s_appTag = "";

        //回调缓存
        protected static ZalviTroLoginCallback s_loginCallback = null;
        protected static ZalviTroLogoutCallback s_logoutCallback = null;

        //SDK管理类入口
        public static ZalviTroManager getInstance() {
            return s_instance;
        }

        public static boolean isDebug() {
            return s_isDebug;
        }
        public static String getAppId() {
            return s_appId;
        }
        public static String getAppKey() {
            return s_appKey;
        }

        public static String getAppTag() {
            // This is a reference comparison. Before init, s_appTag still holds the field's own ""
            // literal, so the app id is returned. init sets the tag to the app id, so both paths
            // give the same value afterward.
            if("" == s_appTag) {
                return s_appId;
            }
            return s_appTag;
        }
        public static String getVersion(){
            return SDK_VERSION;
        }
        public static Activity m_activity = null; //缓存入口Activity

        //初始化，读取配置
        public static void init(final Activity activity, boolean isDebug) {
            // Stored before the s_isInit guard, so every later call replaces the cached activity
            // even when setup is skipped.
            m_activity = activity;
            if (!s_isInit) {
                // The result is discarded; the only effect is the toast shown if the key is
                // missing.
                getConfig("sdk_tag");

                // A missing key gives "" and a toast, but init still continues with the empty
                // value.
                String app_id = getConfig("xy_game_id");
                String game_key = getConfig("xy_game_key");

                s_appId = app_id;
                s_appKey = game_key;
                s_appTag = app_id;
                s_isDebug = isDebug;

                // On API levels below 23 the whole branch is skipped. Once s_Authorized is true, a
                // re-entry goes straight on to the crash handler.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !s_Authorized) {
                    List<String> permissionList = new ArrayList<>();
                    for (String permission : RUNTIME_PERMISSIONS) {
                        //检测是否有权限
                        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(permission);
                        }
                    }

                    //未授权的权限为空，表示都授权了
                    if (!permissionList.isEmpty()) {
                        //请求权限方法
                        String[] permissions = permissionList.toArray(new String[permissionList.size()]);
                        // Uses request code 0. The host activity must forward its permission
                        // result to onRequestPermissionsResult in this class, or only the timer
                        // will continue setup.
                        activity.requestPermissions(permissions, 0);

                        //定时函数:5秒后强制进入
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //判断是否已经执行
                                if (!s_Authorized) {
                                    s_Authorized = true;
                                    init(m_activity, s_isDebug);
                                }
                            }
                        }, 5000);
                        // The rest of setup is left to the second init call that the timer or the
                        // permission result makes.
                        return;
                    }
                }

                CrashHandler.getInstance().init(activity);

                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        try {
                            // This is the same directory openFileOutput writes to. s_isfirstStart
                            // is set only when the marker file is missing, so it marks just the
                            // first run after the app's data is created. Exceptions are swallowed
                            // so that YYUtil's init still runs.
                            File f = new File(m_activity.getFilesDir().getPath() + "/firstStart.txt");
                            if (!f.exists()) {
                                YYUtil.s_isfirstStart = 1;
                                FileOutputStream outStream = m_activity.openFileOutput("firstStart.txt", Context.MODE_PRIVATE);
                                outStream.write("true".getBytes());
                                outStream.close();
                            }
                        } catch (Exception e) {}

                        // Runs after the marker check, so YYUtil's init can already see
                        // s_isfirstStart.
                        YYUtil.getInstance().init(m_activity);
                    }
                });
            }
        }

        //登录
        public static void login(Activity activity, ZalviTroLoginCallback callback) {
            // Rejects the call before the callback is stored, so a failed login leaves the
            // previous callback in place.
            if (!s_isInit) {
                Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
                YYUtil.getInstance().logs("login fail: not init sdk!");
                return;
            }
            s_loginCallback = callback;

            // Must be set before startActivity because ZalviTroActivity.onCreate reads it to pick
            // the login screen.
            YYUtil.s_acitvityType = ACTIVITY_TYPE_LOGIN;
            Intent intent = new Intent(activity.getBaseContext(), ZalviTroActivity.class);
            activity.startActivity(intent);
        }

        //登出
        public static void logout(Activity activity) {
            // Does nothing when no user is logged in. Otherwise it saves the credentials, removes
            // the float, clears the login state and then notifies the logout callback.
            if (!YYUserData.s_curUserId.equals("")) {
                YYUtil.getInstance().saveUserData(activity, YYUserData.s_curUserName,YYUserData.s_curPassword);
                destoryFloat(activity);

                YYUserData.s_curUserId = "";
                YYUserData.s_isLogin = false;

                logoutCallback();
            }
        }

        public static void setLogoutCallback(ZalviTroLogoutCallback logoutCallback){
            s_logoutCallback = logoutCallback;
        }
        //显示浮窗
        public static void showFloat(android.app.Activity activity) {
            if (s_isInit) {
                // Any existing float is removed first so repeated calls do not stack windows; a
                // new one is created only if s_isShowFloat is set.
                FloatPresentImpl.getInstance().removeFloat();
                if (YYUserData.s_isShowFloat) {
                    FloatPresentImpl.getInstance().createFloat(activity);
                }
            } else {
                Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
                YYUtil.getInstance().logs("Float fail: not init sdk!");
            }
        }
        public static void destoryFloat(android.app.Activity activity) {
            if (s_isInit) {
                FloatPresentImpl.getInstance().removeFloat();
            } else {
                Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
                YYUtil.getInstance().logs("Float fail: not init sdk!");
            }
        }
        //支付
        //money单位：元
        public static void pay(Activity activity, double money, String goods_name, String out_trade_no, String extra_return_param) {
            // Checks run in this order: logged in, amount, goods name, order id. Only the first
            // two show a toast; the last two only log.
            if (s_isInit) {
                if (YYUserData.s_curUserId.equals("")) {
                    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }

                // For example, 0.009 is rejected, while 0.015 passes here and is cut down to 0.01
                // below.
                if (money < 0.01) {
                    Toast.makeText(activity, "支付金额不能小于1分钱", Toast.LENGTH_SHORT).show();
                    YYUtil.getInstance().logs("pay fail: money must be more than 0!");
                    return;
                }

                if (goods_name.equals("")) {
                    YYUtil.getInstance().logs("pay fail: goodsName empty!");
                    return;
                }

                if (out_trade_no.equals("")) {
                    YYUtil.getInstance().logs("pay fail: userOrderId empty!");
                    return;
                }

                // Truncates to whole fen, it does not round. For example, 12.349 becomes 12.34.
                // The decimal value is cut, so 0.29 stays 0.29 (0.29*100 is 28.999… in binary).
                YYUtil.s_payMoney = new BigDecimal(String.valueOf(money)).setScale(2, RoundingMode.DOWN).doubleValue();
                // These statics are the hand-off to the payment screen that ZalviTroActivity shows
                // for ACTIVITY_TYPE_PAY.
                YYUtil.s_goodsName = goods_name;
                YYUtil.s_userOrderId = out_trade_no;
                YYUtil.s_userData = extra_return_param;

                YYUtil.s_acitvityType = ACTIVITY_TYPE_PAY;
                Intent intent = new Intent(activity.getBaseContext(), ZalviTroActivity.class);
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
                YYUtil.getInstance().logs("pay fail: not init sdk!");
            }
        }

        /**
         * The callback is the one stored by the latest login call; with none stored, the result is
         * dropped.
         */
        public static void loginCallback(int code, String message, ZalviTroLoginCallback.Data data) {
            if(null == s_loginCallback) {
                return;
            }
            s_loginCallback.run(code, message, data);
        }

        public static void logoutCallback() {
            if(null == s_logoutCallback) {
                return;
            }

            s_logoutCallback.run();
        }

        //游戏角色登录时调用
        public static void setUserInfo(int serverType, String serverId, String roleId, String roleName, String roleLevel){
            YYUserData.s_serverId = serverId;
            YYUserData.s_roleId = roleId;
            YYUserData.s_roleName = roleName;
            YYUserData.s_roleLevel = roleLevel;

            // The role fields are assigned first so that the report sent by onReport sees the new
            // values.
            YYUtil.getInstance().onReport(true);
        }

        /**
         * 所需动态授权的权限集合
         */
        private static String[] RUNTIME_PERMISSIONS = {
                Manifest.permission.READ_PHONE_STATE,
        };

        public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array skips everything, and setup is then left to the 5-second
            // timer. requestCode is not checked, so any permission result forwarded here can
            // trigger the second init.
            if (grantResults.length > 0) {
                List<String> deniedList = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedList.add(permissions[i]);
                    }
                }
                // Denied permissions are only logged; setup continues whether or not they were
                // granted.
                if (!deniedList.isEmpty()) {
                    YYUtil.getInstance().logs("被拒绝的权限 : " + deniedList.toString());
                }

                //检测是否已经初始化
                if (!s_Authorized) {
                    //避免再次进入
                    s_Authorized = true;
                    init(m_activity, s_isDebug);
                }

            }
        }

        /**
         * Shows the float again only when a user id is set and setup has finished, using the
         * cached m_activity.
         */
        public static void onResume() {
            if (YYUserData.s_curUserId.equals("")) {
                return;
            }

            if (s_isInit) {
                showFloat(m_activity);
            }
        }

        /**
         * This hook and the ones below have empty bodies, so calling them has no effect.
         */
        public static void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (s_isInit) {}
        }

        public static void onRestart() {
            if (s_isInit) {}
        }

        public static void onPause() {
            if (s_isInit) {}
        }

        public static void onStop() {
            if (s_isInit) {}
        }

        public static void onDestroy() {
            if (s_isInit) {}
        }

        public static void onNewIntent(Intent intent) {
            if (s_isInit) {}
        }

        public static String getConfig(String key) {
            String strMsg = "";

            try
            {
                // Reads the application's manifest meta-data. Values are turned into text with
                // toString, so an integer entry such as 123 comes back as "123". A missing key or
                // NameNotFoundException gives "", and a missing key also shows a toast.
                ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
                if(null != appInfo.metaData && appInfo.metaData.containsKey(key))
                {
                    Object value = appInfo.metaData.get(key);
                    strMsg = value.toString();
                }
                else
                {
                    Toast.makeText(m_activity, "获取" + key + "字段失败", Toast.LENGTH_SHORT).show();
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return strMsg;
        }
    }
