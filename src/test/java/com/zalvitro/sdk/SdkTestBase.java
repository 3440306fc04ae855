package com.zalvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.floating.FloatPresentImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import sdkserver.SdkServer;

/** The stand-in server in-process, the game's activity, and the SDK as a fresh process has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkServer server;
    protected Activity game;

    @Before
    public void startSdkWorld() throws Exception {
        // Each test gets its own server instance.
        server = new SdkServer(0);
        // The SDK reads its server address from the xy_server_url meta-data, so it must point here
        // before any init.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.zalvitro.sdk").applicationInfo.metaData
                .putString("xy_server_url", server.url());
        // These statics outlive a test, so each is reset to what a fresh process has.
        ZalviTroManager.s_isInit = false;
        ZalviTroManager.s_Authorized = false;
        ZalviTroManager.s_loginCallback = null;
        ZalviTroManager.s_logoutCallback = null;
        YYUserData.s_curUserName = YYUserData.s_curPassword = YYUserData.s_curUserId = "";
        YYUserData.s_isLogin = YYUserData.s_isRegister = YYUserData.s_isBindPhone = YYUserData.s_isCertification = false;
        YYUserData.s_serverId = YYUserData.s_roleId = YYUserData.s_roleName = YYUserData.s_roleLevel = "";
        YYUtil.s_isfirstStart = 0;
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopSdkWorld() {
        // The float is held by a singleton. Removing it keeps it from carrying into the next test.
        FloatPresentImpl.getInstance().removeFloat();
        server.stop();
    }

    /** Init as the game calls it, the phone-state permission already granted. */
    protected void initSdk() {
        // The permission is granted up front, so init does not wait for an answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ZalviTroManager.init(game, false);
        waitFor(() -> ZalviTroManager.s_isInit);
    }

    /** Runs the main looper until the condition holds (HTTP replies arrive from a background thread). */
    protected static void waitFor(BooleanSupplier condition) {
        // A ten-second limit; fail throws, so the loop never runs past it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idle runs the posted main-thread work, and the short sleep lets background replies
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the toast with this text shows. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Builds the activity that the SDK started last, as the system would. */
    protected static <T extends Activity> T openStarted(Class<T> type) {
        // Each started intent is taken off the queue, so it is opened only once. The class check
        // fails when the SDK started something else.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view missing from the layout counts as not shown.
        return view != null && view.isShown();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views the SDK has added over the game's window (the float button). */
    protected List<View> gameWindowViews() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
        // Only ImageViews count, since the float is the ImageView among the window's views.
        return views.stream().filter(v -> v instanceof ImageView).collect(Collectors.toList());
    }

    /**
     * Registers the account on the server, then logs in on the login screen as a player does;
     * the screen that the login leaves open is returned.
     */
    protected ZalviTroActivity loginAs(String name, String password, ZalviTroLoginCallback callback) throws Exception {
        serverGet("register?user_name=" + name + "&password=" + password);
        ZalviTroManager.login(game, callback);
        ZalviTroActivity screen = openStarted(ZalviTroActivity.class);
        enterAccount(screen, name, password);
        // The login is done once the current user id is set.
        waitFor(() -> !YYUserData.s_curUserId.equals(""));
        return screen;
    }

    /** On an open login screen: the login tab, the account typed in, enter tapped. */
    protected static void enterAccount(Activity screen, String name, String password) {
        click(screen, R.id.button_login);
        type(screen, R.id.txt_login_account, name);
        type(screen, R.id.txt_login_password, password);
        click(screen, R.id.button_enter_game);
    }

    /** An account with a bound phone, made through the server's protocol. */
    protected void registerWithPhone(String name, String password, String phone) throws Exception {
        serverGet("register?user_name=" + name + "&password=" + password);
        serverGet("code?user_name=" + name + "&phone=" + phone + "&type=bind_phone");
        // The code is read from the server, as the phone would receive it.
        serverGet("bind?user_name=" + name + "&phone=" + phone + "&code=" + server.codeFor(phone, "bind_phone"));
    }

    /** The requests that the server got on this path, in order (a copy: the server thread adds to them). */
    protected List<String> requestsTo(String path) {
        // Matching on path plus "?" keeps "login" from matching a longer path that starts with it.
        return new ArrayList<>(server.requests).stream().filter(r -> r.startsWith(path + "?")).collect(Collectors.toList());
    }

    /** A request straight to the server, as another device of the player's would make it. */
    protected String serverGet(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(server.url() + pathAndQuery).openStream()) {
            // With "\\A" as the delimiter, next() returns the whole body. An empty body throws
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
