/*
 * Drives the SDK's static entry points on ZalviTroManager from a plain game activity and checks
 * their visible effects as well as what reaches the in-process server. Each test starts from the
 * state SdkTestBase resets and usually calls initSdk first. Tests that need a logged-in player
 * then use loginAs before checking logout, the floating button, pay or role reporting. Server
 * replies come back on a background thread, so results are awaited with waitFor, which keeps
 * idling the main looper. Checks made right after a call cover answers the SDK gives without the
 * server.
 */
package com.zalvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.floating.FloatPresentImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** What the game calls on ZalviTroManager. */
public class GameApiTest extends SdkTestBase {

    @Test
    public void initAsksForPhoneStateThenTakesTheServersSettings() {
        // The server settings are set before init because init takes them from its reply; the
        // checks at the end show each one copied into YYUserData and YYUtil.
        server.afficheTitle = "停服公告";
        server.showFloat = false;
        server.payTypes.clear();
        server.payTypes.add(10);
        ZalviTroManager.init(game, false);

        // Init first asks for the phone-state permission and does not finish on its own, so the
        // init flag stays false until the permission answer arrives.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(ZalviTroManager.s_isInit);
        // A denied answer still lets init go on, so init does not need the permission to be
        // granted.
        ZalviTroManager.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        waitFor(() -> ZalviTroManager.s_isInit);

        assertEquals("1001", ZalviTroManager.getAppId());
        assertEquals("demo_game_key", ZalviTroManager.getAppKey());
        // The init request is the first one the server logs, and it carries app id 1001, the same
        // value getAppId returns.
        assertTrue(server.requests.get(0).startsWith("init?app_id=1001&first=1"));
        assertEquals("停服公告", YYUserData.s_affiche_title);
        assertFalse(YYUserData.s_isShowFloat);
        assertEquals(10, YYUtil.getInstance().getPayType());
        assertEquals(1, YYUtil.getInstance().getPayTypeSize());
    }

    @Test
    public void initGoesOnAfterFiveSecondsWhenThePermissionIsNotAnswered() {
        ZalviTroManager.init(game, false);
        // Advances the main looper's clock five seconds without any permission answer; init then
        // continues on its own and still reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> ZalviTroManager.s_isInit);
    }

    @Test
    public void withTheServerDownInitFailsAndLoginOnlySaysSo() throws Exception {
        // The server is stopped before init so the init request fails; the permission is granted
        // so init goes straight to that request.
        server.stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ZalviTroManager.init(game, false);
        // Fifty rounds of an idle plus a 20 ms sleep give the failing request about one second of
        // real time before the flag is checked.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(ZalviTroManager.s_isInit);

        // With init failed, login only shows a toast and starts no activity, which is why the next
        // started activity is null.
        ZalviTroManager.login(game, null);
        assertEquals("初始化失败，请重启游戏", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logoutSavesTheAccountDropsTheFloatAndTellsTheGameOnlyWhenSomeoneIsLoggedIn() throws Exception {
        initSdk();
        int[] logouts = {0};
        ZalviTroManager.setLogoutCallback(() -> logouts[0]++);
        // Nobody is logged in yet, so logout leaves the callback uncalled and the count stays 0.
        ZalviTroManager.logout(game);
        assertEquals(0, logouts[0]);

        loginAs("player01", "secret1", null);
        assertTrue(FloatPresentImpl.getInstance().isCreateFloat());
        ZalviTroManager.logout(game);

        assertEquals(1, logouts[0]);
        assertEquals("", YYUserData.s_curUserId);
        assertFalse(FloatPresentImpl.getInstance().isCreateFloat());
        assertTrue(gameWindowViews().isEmpty());
        // After logout the saved account keeps its name and password, but its login flag is false.
        YYUserData saved = YYUtil.getInstance().getUserDataList(game).get(0);
        assertEquals("player01", saved.userName);
        assertEquals("secret1", saved.GetSrcPassword());
        assertFalse(saved.isLogin);
    }

    @Test
    public void floatShowsOverTheGameAndItsTapOpensTheUserCentre() throws Exception {
        initSdk();
        loginAs("player01", "secret1", null);
        // gameWindowViews keeps only the ImageViews over the game's window, so the single entry
        // here is the float button.
        assertEquals(1, gameWindowViews().size());

        // Tapping the float starts the user centre screen, which shows the logged-in name.
        gameWindowViews().get(0).performClick();
        ZalviTroActivity centre = openStarted(ZalviTroActivity.class);
        assertEquals("个人中心", text(centre, R.id.txt_menu_title));
        assertEquals("player01", text(centre, R.id.txt_user_info));

        // destoryFloat only takes the float off the window; onResume puts it back because the
        // player is still logged in.
        ZalviTroManager.destoryFloat(game);
        assertTrue(gameWindowViews().isEmpty());
        ZalviTroManager.onResume();
        assertEquals(1, gameWindowViews().size());
    }

    @Test
    public void floatStaysHiddenWhenTheServerDoesNotAllowIt() throws Exception {
        // The showFloat setting is read at init, and it keeps the float off the window even after
        // a login.
        server.showFloat = false;
        initSdk();
        loginAs("player01", "secret1", null);
        assertTrue(gameWindowViews().isEmpty());
    }

    @Test
    public void payOpensThePayScreenWithTheAmountOnlyWhenTheOrderIsComplete() throws Exception {
        initSdk();
        ZalviTroManager.pay(game, 6, "60 gems", "order-1", "");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        loginAs("player01", "secret1", null);
        // Drops the login screen's start so the null check and openStarted below see only pay's
        // own starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // 0.009 is under one cent, so pay is refused with a toast. An empty goods name or an empty
        // order id is refused as well, and none of these three calls starts an activity.
        ZalviTroManager.pay(game, 0.009, "60 gems", "order-1", "");
        assertEquals("支付金额不能小于1分钱", ShadowToast.getTextOfLatestToast());
        ZalviTroManager.pay(game, 6, "", "order-1", "");
        ZalviTroManager.pay(game, 6, "60 gems", "", "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // 0.29 passes the one-cent floor and is shown as Double.toString prints it, followed by 元.
        ZalviTroManager.pay(game, 0.29, "60 gems", "order-1", "");
        ZalviTroActivity pay = openStarted(ZalviTroActivity.class);
        assertEquals("0.29元", text(pay, R.id.xygame_pay_text_money));
        assertEquals("60 gems", text(pay, R.id.xygame_pay_text_goods));
    }

    @Test
    public void setUserInfoReportsTheRoleToTheServer() throws Exception {
        initSdk();
        loginAs("player01", "secret1", null);
        // The second to fifth arguments land in the report as server_id, role_id, role_name and
        // role_level, after the current user id; the first argument is not part of the checked
        // tail.
        ZalviTroManager.setUserInfo(1, "s1", "r9", "勇者", "12");
        waitFor(() -> !requestsTo("report").isEmpty());
        String report = requestsTo("report").get(0);
        assertTrue(report, report.endsWith("&user_id=" + YYUserData.s_curUserId + "&server_id=s1&role_id=r9&role_name=勇者&role_level=12"));
    }
}
