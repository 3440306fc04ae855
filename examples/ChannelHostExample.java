/*
 * Drives the channel plug-in through init, login, buy, user-data upload, logout and exit from a
 * plain Robolectric activity, printing each answer the plug-in gives. The server URL goes into the
 * package meta data before init, under the key that YYUtil.init asks ZalviTroManager.getConfig
 * for. Steps that finish on the background HTTP thread are awaited with idleUntil, which keeps
 * running the main looper so results posted there get delivered. Each SDK screen a call starts is
 * built from its pending intent by openedScreen, so the example can type into it and click it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalvitro.sdk.R;
import com.zalvitro.sdk.ZalviTroActivity;
import com.zalvitro.sdk.ZalviTroManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.zalvitro.ZalvitroChannelAPI;
import sdkserver.SdkServer;

/**
 * Does the channel framework's part: it creates the plug-in and calls it from a game's activity,
 * with Robolectric as the Android host and the stand-in SDK server on this machine.
 * Run: mvn -q test -Dtest=ChannelHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelHostExample {
    /**
     * Host activity passed to every channel call and used to start the SDK screens.
     */
    private Activity game;

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer(0);
        // Must run before init, because YYUtil.init copies this value into its URL prefix only
        // once, at init time.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.zalvitro.sdk").applicationInfo.metaData
                .putString("xy_server_url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() takes the activity through create, start and resume, so it can start other
        // activities and hold windows.
        game = Robolectric.buildActivity(Activity.class).setup().get();

        ZalvitroChannelAPI channel = new ZalvitroChannelAPI();
        channel.mChannelId = "zalvitro";
        // ZalviTroManager.s_isInit is set only in YYUtil.init's HTTP callback after a ret 0 reply,
        // so this wait covers the whole request.
        channel.init(game, false, answer("init"));
        idleUntil(() -> ZalviTroManager.s_isInit);

        // One-element array so the lambda below can set the flag.
        boolean[] loggedIn = {false};
        // The second lambda is the account listener, which the plug-in calls when the player is
        // logged out.
        channel.login(game, (code, data) -> {
            answer("login").onFinished(code, data);
            loggedIn[0] = true;
        }, () -> System.out.println("host: account listener heard a logout"));
        ZalviTroActivity login = openedScreen("login");
        System.out.println("player: registers player01 on the register tab, which logs in");
        ((TextView) login.findViewById(R.id.txt_register_account)).setText("player01");
        ((TextView) login.findViewById(R.id.txt_register_password)).setText("secret1");
        login.findViewById(R.id.button_register_account).performClick();
        idleUntil(() -> loggedIn[0]);

        // The amount is in hundredths: 1999 is shown as 19.99 on the pay screen.
        channel.buy(game, "order-1", "r1", "Hero", "s1", "60 gems", "gems60", "", 1, 1999, "", answer("buy 1999 fen"));
        ZalviTroActivity pay = openedScreen("buy");
        System.out.println("  pay screen shows " + ((TextView) pay.findViewById(R.id.xygame_pay_text_money)).getText());

        channel.uploadUserData(game, new JSONObject().put("action", 1).put("roleLevel", 12)
                .put("serverID", "s1").put("roleID", "r1").put("roleName", "Hero"));
        // YYUtil.onReport builds a URL that starts with report?app_id=, so the last request the
        // server recorded shows whether the upload reached it.
        idleUntil(() -> server.requests.get(server.requests.size() - 1).startsWith("report?"));
        System.out.println("uploadUserData: server got " + server.requests.get(server.requests.size() - 1));

        channel.logout(game, answer("logout"));
        channel.exit(game, answer("exit"));
        server.stop();
    }

    /**
     * Builds a callback that prints the call's name and code, and adds the data only when it is
     * not null.
     */
    private static IDispatcherCb answer(String call) {
        return (code, data) -> System.out.println(call + ": answered " + code + (data == null ? "" : " " + data));
    }

    /** Builds the SDK screen that the call started, as the system would, and names it. */
    private static ZalviTroActivity openedScreen(String call) {
        // Takes the intent the SDK last started, so this needs a pending started activity, and
        // building the screen from that intent gives it the same extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ZalviTroActivity screen = Robolectric.buildActivity(ZalviTroActivity.class, intent).setup().get();
        System.out.println(call + ": opened " + intent.getComponent().getShortClassName() + " showing "
                + screen.getFragmentManager().findFragmentByTag("flag").getClass().getSimpleName());
        return screen;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds, and then returns quietly even when
     * the condition still fails. Each round runs the main looper so posted callbacks can run.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
