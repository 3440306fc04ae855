/*
 * Drives the login screen, the ZalviTroActivity that login starts, through its tabs: account
 * login, saved accounts, auto-login, account and one-tap register, password change, forgotten
 * password, customer service and phone register. Most tests open it through openLogin. Its
 * callback records each login's data in logins, so the size of that list shows whether and how
 * often the game was told. The tests act through taps and typed text on the screen's views.
 * Answers from the in-process server arrive later and are awaited with waitFor or waitForToast,
 * while checks made at once cover what the screen decides without the server.
 */
package com.zalvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.fragment.XY_LoginViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The login screen, its tabs, forgot password and phone register. */
public class LoginScreenTest extends SdkTestBase {
    /**
     * Filled by the callback that openLogin passes to login, with one entry for each login the
     * game hears about.
     */
    private final List<ZalviTroLoginCallback.Data> logins = new ArrayList<>();

    /**
     * Init must finish before login, or login only shows the init-failed toast. So this waits for
     * init, then builds the screen that login started.
     */
    private ZalviTroActivity openLogin() {
        initSdk();
        ZalviTroManager.login(game, (code, message, data) -> logins.add(data));
        return openStarted(ZalviTroActivity.class);
    }

    @Test
    public void loginSavesTheAccountShowsNoticeAndFloatAndTellsTheGame() throws Exception {
        // Shared storage is marked mounted so that the missing file checked below shows the SDK
        // did not write there, rather than that it could not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        initSdk();
        ZalviTroActivity screen = loginAs("player01", "secret1", (code, message, data) -> logins.add(data));

        assertEquals(1, logins.size());
        assertEquals(YYUserData.s_curUserId, logins.get(0).userId);
        assertEquals(36, logins.get(0).sessionId.length());
        assertFalse(logins.get(0).isRegister);
        // The saved account is flagged as logged in; an account saved with that flag is the one
        // the next login screen logs in after its countdown.
        assertTrue(YYUtil.getInstance().getUserData(game, "player01").isLogin);
        // the saved passwords stay in the game's own folder, not on shared storage
        assertFalse(new File(Environment.getExternalStorageDirectory(), "youyansdk/db/youyan_sdk.db").exists());
        // After the login, the same screen shows the notice and the float appears over the game.
        assertEquals("欢迎来到游戏，祝您游戏愉快！", text(screen, R.id.txt_affiche_content));
        assertEquals(1, gameWindowViews().size());
    }

    @Test
    public void loginTellsABadNameAWrongPasswordAndAnUnknownAccount() throws Exception {
        // The account is registered straight on the server, so that a login with the right name
        // but another password gets the wrong-password answer.
        serverGet("register?user_name=player01&password=secret1");
        ZalviTroActivity screen = openLogin();
        click(screen, R.id.button_login);
        // Two characters break the 6 to 20 character rule, so the screen refuses before sending
        // anything and no login request reaches the server.
        type(screen, R.id.txt_login_account, "pl");
        click(screen, R.id.button_enter_game);
        assertEquals("帐号须为6-20位字母、数字或下划线", ShadowToast.getTextOfLatestToast());
        assertTrue(requestsTo("login").isEmpty());

        type(screen, R.id.txt_login_account, "player01");
        type(screen, R.id.txt_login_password, "wrong11");
        click(screen, R.id.button_enter_game);
        waitForToast("密码错误");
        // Only the account is retyped, so the password field still holds wrong11; a name that was
        // never registered gets the unknown-account toast.
        type(screen, R.id.txt_login_account, "nobody01");
        click(screen, R.id.button_enter_game);
        waitForToast("帐号不存在");
        // Neither failure reaches the game's callback.
        assertTrue(logins.isEmpty());
    }

    @Test
    public void theLastLoggedInAccountLogsInAfterThreeSeconds() throws Exception {
        serverGet("register?user_name=player01&password=secret1");
        // Saved with the login flag set, this account is the one the login screen logs in by
        // itself.
        YYUtil.getInstance().saveUserData(game, "player01", "secret1", true);
        openLogin();
        // Right after opening, only the countdown dialog shows and no login request has gone out;
        // the request is sent once the countdown ends, as the wait for logins below shows.
        assertEquals("3秒后自动登录", text(ShadowDialog.getLatestDialog().findViewById(R.id.wait_text)));
        assertTrue(requestsTo("login").isEmpty());
        waitFor(() -> logins.size() == 1);
        // The automatic login sends the saved name and password as they were stored.
        assertTrue(requestsTo("login").get(0).contains("&user_name=player01&password=secret1"));
    }

    @Test
    public void cancellingTheAutoLoginStopsIt() throws Exception {
        YYUtil.getInstance().saveUserData(game, "player01", "secret1", true);
        openLogin();
        // Cancel is tapped in the countdown dialog; after a 2.5 second wait and an idle, no login
        // request exists and the SDK is not logged in.
        clickInDialog(R.id.wait_btn_cancel);
        Thread.sleep(2500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(requestsTo("login").isEmpty());
        assertFalse(YYUserData.s_isLogin);
    }

    @Test
    public void savedAccountsAreListedPickedAndDeleted() throws Exception {
        // Two saves in order: the later one, player02, is listed first and prefilled, and player01
        // sits at position 1.
        YYUtil.getInstance().saveUserData(game, "player01", "secret1");
        YYUtil.getInstance().saveUserData(game, "player02", "secret2");
        ZalviTroActivity screen = openLogin();
        assertEquals("player02", text(screen, R.id.txt_login_account));
        click(screen, R.id.layout_login_arrow);
        // The arrow opens a popup whose content view is the ListView of saved accounts.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());

        android.view.View second = list.getAdapter().getView(1, null, list);
        assertEquals("player01", text(second.findViewById(R.id.xygame_login_list_user_name)));
        // Picking row 1 copies both that account's name and its saved password into the login
        // fields.
        list.performItemClick(second, 1, 0);
        assertEquals("player01", text(screen, R.id.txt_login_account));
        assertEquals("secret1", text(screen, R.id.txt_login_password));

        click(screen, R.id.layout_login_arrow);
        list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The delete icon in row 1 removes player01 from storage and from the list; the account
        // field then shows the remaining account.
        list.getAdapter().getView(1, null, list).findViewById(R.id.xygame_login_list_dele).performClick();
        assertNull(YYUtil.getInstance().getUserData(game, "player01"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("player02", text(screen, R.id.txt_login_account));
    }

    @Test
    public void thePasswordIsShownAndHiddenAgain() {
        ZalviTroActivity screen = openLogin();
        click(screen, R.id.button_login);
        EditText password = screen.findViewById(R.id.txt_login_password);
        // Each tap on the password row flips the field between plain and masked text, so two taps
        // bring the mask back.
        click(screen, R.id.layout_login_password);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(screen, R.id.layout_login_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void aChosenAccountIsRegisteredThenLoggedInAndATakenNameIsTold() throws Exception {
        // taken_01 already exists on the server, so the first register attempt gets the taken
        // answer.
        serverGet("register?user_name=taken_01&password=secret1");
        ZalviTroActivity screen = openLogin();
        type(screen, R.id.txt_register_account, "taken_01");
        type(screen, R.id.txt_register_password, "abc123");
        click(screen, R.id.button_register_account);
        waitForToast("帐号已存在");

        // Only the name changes and the earlier password is reused; a successful register logs the
        // new account in and saves its password.
        type(screen, R.id.txt_register_account, "newbie_01");
        click(screen, R.id.button_register_account);
        waitFor(() -> logins.size() == 1);
        assertEquals("newbie_01", YYUserData.s_curUserName);
        assertEquals("abc123", YYUtil.getInstance().getUserData(game, "newbie_01").GetSrcPassword());
    }

    @Test
    public void oneTapRegisterMakesAnAccountTakesAScreenshotAndLogsIn() throws Exception {
        ZalviTroActivity screen = openLogin();
        EditText password = screen.findViewById(R.id.txt_register_password);
        // One-tap register makes up the account and password itself, a name of y plus seven digits
        // and a six-digit password.
        click(screen, R.id.button_auto_register_password);
        waitFor(() -> logins.size() == 1);
        assertTrue(YYUserData.s_curUserName.matches("y[0-9]{7}"));
        assertTrue(YYUserData.s_curPassword.matches("[0-9]{6}"));
        // The field is measured and laid out so that getLayout is not null. Its layout text is the
        // text as drawn, so the equality proves the generated password is shown unmasked.
        password.measure(0, 0);
        password.layout(0, 0, password.getMeasuredWidth(), password.getMeasuredHeight());
        assertEquals(YYUserData.s_curPassword, password.getLayout().getText().toString());
        // The screenshot is one PNG file in the app's own external files folder under xuanyousdk,
        // and nothing is written at the root of shared storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "xuanyousdk").exists());
        String[] shots = new File(screen.getExternalFilesDir(null), "xuanyousdk").list();
        assertEquals(1, shots.length);
        assertTrue(shots[0].endsWith(".png"));
    }

    @Test
    public void oneTapRegisterTriesANewNameWhenTheFirstIsTaken() throws Exception {
        ZalviTroActivity screen = openLogin();
        // The login fragment is looked up by the tag flag that the screen gives it.
        XY_LoginViewFragment login = (XY_LoginViewFragment) screen.getFragmentManager().findFragmentByTag("flag");
        screen.findViewById(R.id.button_auto_register_password).performClick();
        // the server's "taken" answer to that first try, before its real answer is read
        login.regCallback(0, "{\"ret\":1,\"msg\":\"帐号已存在\"}");
        // After the taken answer the screen sends a second register with a different name, and
        // that one logs in, so exactly two distinct register requests exist.
        waitFor(() -> logins.size() == 1);
        List<String> registers = requestsTo("register");
        assertEquals(2, registers.size());
        assertNotEquals(registers.get(0), registers.get(1));
    }

    @Test
    public void thePasswordIsChangedOnTheLoginScreen() throws Exception {
        serverGet("register?user_name=player01&password=secret1");
        ZalviTroActivity screen = openLogin();
        click(screen, R.id.button_changePassword);
        type(screen, R.id.txt_changePassword_account, "player01");
        type(screen, R.id.txt_changePassword_formerPassword, "secret1");
        // An old and new password that match are refused on the screen before any request.
        type(screen, R.id.txt_changePassword_newPassword, "secret1");
        click(screen, R.id.button_change_password);
        assertEquals("新密码不能和旧密码相同！", ShadowToast.getTextOfLatestToast());

        // A wrong old password reaches the server and comes back as an error toast.
        type(screen, R.id.txt_changePassword_formerPassword, "wrong11");
        type(screen, R.id.txt_changePassword_newPassword, "secret2");
        click(screen, R.id.button_change_password);
        waitForToast("原密码错误");

        type(screen, R.id.txt_changePassword_formerPassword, "secret1");
        click(screen, R.id.button_change_password);
        waitForToast("修改密码成功！");
        // Success stores the new password locally, and the server now gives ret 0 for a login with
        // it.
        assertEquals("secret2", YYUtil.getInstance().getUserData(game, "player01").GetSrcPassword());
        assertTrue(serverGet("login?user_name=player01&password=secret2").contains("\"ret\":0"));
    }

    @Test
    public void customerServiceCopiesQqAndMailboxAndCallsThePhone() {
        ZalviTroActivity screen = openLogin();
        click(screen, R.id.button_service);
        // The QQ and mailbox buttons copy their value to the clipboard, while the phone button
        // starts a call intent with a tel URI instead.
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        click(screen, R.id.button_serviceQQ_copy);
        assertEquals("800000000", clipboard.getText().toString());
        click(screen, R.id.button_service_mailbox_copy);
        assertEquals("service@example.com", clipboard.getText().toString());
        click(screen, R.id.button_service_phone_copy);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCodeSentToTheBoundPhone() throws Exception {
        // The account gets a bound phone through the server, and the reset code is sent for that
        // phone under the reset_passwd type.
        registerWithPhone("player01", "secret1", "13800000001");
        ZalviTroActivity screen = openLogin();
        click(screen, R.id.button_login);
        click(screen, R.id.button_forgetPassword);
        type(screen, R.id.txt_account, "player01");
        type(screen, R.id.txt_phone, "13800000001");
        type(screen, R.id.txt_newPassword, "fresh22");
        click(screen, R.id.button_authcode);
        waitFor(() -> server.codeFor("13800000001", "reset_passwd") != null);
        // Once a code has been requested, the code button is disabled.
        assertFalse(screen.findViewById(R.id.button_authcode).isEnabled());

        // Types a code that surely differs from the one sent: if the sent code is 000000 it types
        // 111111, otherwise 000000. The reset then fails with a toast.
        type(screen, R.id.txt_authcode, "000000".equals(server.codeFor("13800000001", "reset_passwd")) ? "111111" : "000000");
        click(screen, R.id.button_binding);
        waitForToast("修改密码失败:验证码错误");

        type(screen, R.id.txt_authcode, server.codeFor("13800000001", "reset_passwd"));
        click(screen, R.id.button_binding);
        waitForToast("修改密码成功！");
        // A successful reset fills the login tab with the account and the new password.
        assertEquals("player01", text(screen, R.id.txt_login_account));
        assertEquals("fresh22", text(screen, R.id.txt_login_password));
    }

    @Test
    public void thePhoneRegisterFillsTheLoginAndTheGameHearsItIsNew() {
        ZalviTroActivity screen = openLogin();
        click(screen, R.id.button_iphone_register);
        type(screen, R.id.xygame_register_edit_user, "13900000002");
        type(screen, R.id.xygame_register_edit_password, "phone22");
        click(screen, R.id.xygame_register_get_code_btn);
        waitFor(() -> server.codeFor("13900000002", "register") != null);
        type(screen, R.id.xygame_register_edit_phone, server.codeFor("13900000002", "register"));
        click(screen, R.id.button_register);
        waitForToast("注册成功!");

        // Registration fills the login tab with the phone number as the account, and logging in
        // from there marks the game's login data as a new registration.
        assertEquals("13900000002", text(screen, R.id.txt_login_account));
        click(screen, R.id.button_enter_game);
        waitFor(() -> logins.size() == 1);
        assertTrue(logins.get(0).isRegister);
    }

    @Test
    public void theBackKeyTakesTheScreensOwnReturn() {
        ZalviTroActivity screen = openLogin();
        click(screen, R.id.button_login);
        click(screen, R.id.button_forgetPassword);
        assertTrue(shown(screen, R.id.txt_newPassword));
        // onKeyDown returns true, so the screen handled back itself: the forgotten-password view
        // gives way to the login tab and the activity stays open.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(screen, R.id.button_login));
        assertFalse(screen.isFinishing());
        // made again from its saved state, it still holds one screen for the back key
        ZalviTroActivity again = Robolectric.buildActivity(ZalviTroActivity.class, screen.getIntent()).setup().recreate().get();
        assertEquals(1, again.getFragmentManager().getFragments().size());
    }
}
