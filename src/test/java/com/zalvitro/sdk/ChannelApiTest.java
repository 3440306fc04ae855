/*
 * Calls ZalvitroChannelAPI the way its host framework would, recording each answer's code and JSON
 * in order. After initAndLogin, index 0 holds init's answer, 1 holds login's, and 2 holds the next
 * call's. hostLogouts counts calls to the account listener that login registers. Most tests go
 * through initAndLogin, which registers player01 on the server and signs in on the screen the
 * plug-in opened.
 */
package com.zalvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.zalvitro.sdk.Util.YYUserData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import prj.chameleon.zalvitro.ZalvitroChannelAPI;

/** The channel plug-in, called as its host framework calls it. */
public class ChannelApiTest extends SdkTestBase {
    private final ZalvitroChannelAPI channel = new ZalvitroChannelAPI();
    private final List<Integer> codes = new ArrayList<>();
    private final List<JSONObject> answers = new ArrayList<>();
    private int hostLogouts = 0;

    /**
     * The callback for every channel call, so codes and answers stay in call order.
     */
    private void record(int code, JSONObject answer) {
        codes.add(code);
        answers.add(answer);
    }

    /** init, then a log-in made on the login screen that the plug-in's login opened. */
    private void initAndLogin() throws Exception {
        // The permission and the channel id are set before init; the id comes back later as
        // channel in the login JSON.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        channel.mChannelId = "zalvitro";
        channel.init(game, true, this::record);
        waitFor(() -> ZalviTroManager.s_isInit);
        // The account is created straight on the server so the login screen can sign in with it.
        serverGet("register?user_name=player01&password=secret1");
        channel.login(game, this::record, () -> hostLogouts++);
        enterAccount(openStarted(ZalviTroActivity.class), "player01", "secret1");
        // Two answers means init and login have both come back.
        waitFor(() -> codes.size() == 2);
    }

    @Test
    public void initAnswersZeroAndLoginAnswersTheLoginJson() throws Exception {
        initAndLogin();
        assertEquals(0, (int) codes.get(0));
        assertEquals(0, (int) codes.get(1));
        JSONObject login = answers.get(1);
        assertEquals(YYUserData.s_curUserId, login.getString("uid"));
        // The session id is 36 characters long.
        assertEquals(36, login.getString("session").length());
        assertEquals("zalvitro", login.getString("channel"));
        channel.login(game, this::record, () -> hostLogouts++);
        // The result of a second login, passed to ZalviTroManager.loginCallback, reaches the host
        // unchanged as code -1.
        ZalviTroManager.loginCallback(-1, "cancelled", null);
        assertEquals(-1, (int) codes.get(2));
    }

    @Test
    public void logoutLogsOutOfTheSdkAndTellsTheHostsListener() throws Exception {
        initAndLogin();
        // Logout calls the host's account listener once and clears the current user id.
        channel.logout(game, this::record);
        assertEquals(1, hostLogouts);
        assertEquals("", YYUserData.s_curUserId);
    }

    @Test
    public void buyPaysTheAmountInYuanAndAnswersZero() throws Exception {
        initAndLogin();
        // Clears the login screen's intent so that openStarted picks up the pay screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // buy answers 0 as soon as it is called, and the amount 1999 in hundredths is shown as
        // 19.99.
        channel.buy(game, "order-9", "r1", "勇者", "s1", "gems", "p1", "", 1, 1999, "http://notify", this::record);
        assertEquals(0, (int) codes.get(2));
        ZalviTroActivity pay = openStarted(ZalviTroActivity.class);
        assertEquals("19.99元", text(pay, R.id.xygame_pay_text_money));
    }

    @Test
    public void exitAnswers26AndChargeDoesNothing() throws Exception {
        // Runs without init: exit answers 26 and charge answers nothing, so 26 is the only code
        // recorded.
        channel.exit(game, this::record);
        channel.charge(game, "o1", "r1", "n", "s1", "gold", "", 10, 100, false, "", this::record);
        assertEquals(List.of(26), codes);
    }

    @Test
    public void uploadUserDataReportsActionsOneToThree() throws Exception {
        initAndLogin();
        for (int action = 1; action <= 3; action++) {
            channel.uploadUserData(game, new JSONObject().put("action", action).put("roleLevel", 10 + action)
                    .put("serverID", "s1").put("roleID", "r1").put("roleName", "勇者"));
        }
        // Actions 1 to 3 each send one report; the third has roleLevel 13, and its fields are
        // listed in buildUrl's order.
        waitFor(() -> requestsTo("report").size() == 3);
        String report = requestsTo("report").get(2);
        assertTrue(report, report.endsWith("&server_id=s1&role_id=r1&role_name=勇者&role_level=13"));
    }

    @Test
    public void uploadUserDataSkipsActionFourAndDropsAMissingField() throws Exception {
        initAndLogin();
        // Action 4 sends nothing, and the upload without roleLevel is dropped whole, so the role
        // id is never set.
        channel.uploadUserData(game, new JSONObject().put("action", 4).put("roleLevel", 1)
                .put("serverID", "s1").put("roleID", "r1").put("roleName", "勇者"));
        channel.uploadUserData(game, new JSONObject().put("action", 1)
                .put("serverID", "s1").put("roleID", "r1").put("roleName", "勇者"));
        assertEquals("", YYUserData.s_roleId);
        // Waits long enough for a report to reach the server, had one been sent.
        Thread.sleep(300);
        assertTrue(requestsTo("report").isEmpty());
    }

    @Test
    public void lifecycleCallsPassThroughAndResumeShowsTheFloatAgain() throws Exception {
        initAndLogin();
        // With the float removed, none of the calls below until onResume adds it back, and
        // onResume adds exactly one view.
        ZalviTroManager.destoryFloat(game);
        channel.onPause(game);
        channel.onStop(game);
        channel.onRestart(game);
        channel.onNewIntent(game, new Intent());
        channel.onActivityResult(game, 1, 2, null);
        assertTrue(gameWindowViews().isEmpty());
        channel.onResume(game, this::record);
        assertEquals(1, gameWindowViews().size());
        channel.onDestroy(game);
    }
}
