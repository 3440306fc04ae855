/*
 * Tests the screens that follow a login (the notice, phone binding and the real-name check) and
 * the user centre opened from the floating button, against the test server and helpers from
 * SdkTestBase. A test sets server fields such as afficheTitle and showIdauth before logging in,
 * which chooses the screens that appear. Verification codes are read back from the server through
 * codeFor. Local input checks are asserted at once from the latest toast, while results that need
 * a server reply are awaited with waitForToast.
 */
package com.zalvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.fragment.XY_MenuView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The notice and binding after a login, and the user centre behind the float. */
public class AccountScreensTest extends SdkTestBase {

    /**
     * Returns the screen still open after the login, which each test then steps through.
     */
    private ZalviTroActivity login() throws Exception {
        initSdk();
        return loginAs("player01", "secret1", null);
    }

    /**
     * The first view on the game window is the floating button, and clicking it starts the user
     * centre.
     */
    private ZalviTroActivity openUserCentre() {
        gameWindowViews().get(0).performClick();
        return openStarted(ZalviTroActivity.class);
    }

    /**
     * Asks for a code, waits until the server has issued one for this phone and type, checks that
     * the button is now disabled, and returns the code.
     */
    private String sendCode(ZalviTroActivity screen, int codeButton, String phone, String type) {
        click(screen, codeButton);
        waitFor(() -> server.codeFor(phone, type) != null);
        assertFalse(screen.findViewById(codeButton).isEnabled());
        return server.codeFor(phone, type);
    }

    @Test
    public void theNoticeShowsTheServersTextAndClosingGoesOnToBinding() throws Exception {
        ZalviTroActivity screen = login();
        assertEquals("公告", text(screen, R.id.txt_affiche_title));
        assertEquals("欢迎来到游戏，祝您游戏愉快！", text(screen, R.id.txt_affiche_content));
        click(screen, R.id.button_close);
        assertTrue(shown(screen, R.id.txt_binding_phone));
        click(screen, R.id.button_certfication);
        assertTrue(shown(screen, R.id.txt_certification_idCard));
        click(screen, R.id.button_close);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutANoticeTheBindingShowsAtOnceAndWithNothingToDoTheScreenCloses() throws Exception {
        // An empty title skips the notice, and with showIdauth false the certification button is
        // hidden.
        server.afficheTitle = "";
        server.showIdauth = false;
        ZalviTroActivity screen = login();
        assertTrue(shown(screen, R.id.txt_binding_phone));
        assertFalse(shown(screen, R.id.button_certfication));

        // An account that already has a bound phone, logging in again with no notice and no check
        // shown, has nothing left to show, so the screen finishes.
        registerWithPhone("bound_02", "secret2", "13500000006");
        ZalviTroManager.logout(game);
        ZalviTroManager.login(game, null);
        ZalviTroActivity again = openStarted(ZalviTroActivity.class);
        enterAccount(again, "bound_02", "secret2");
        waitFor(again::isFinishing);
    }

    @Test
    public void aPhoneIsBoundWithItsCodeUnlessAnotherAccountHasIt() throws Exception {
        // other_01 owns this phone before player01 tries to bind it.
        registerWithPhone("other_01", "secret1", "13700000003");
        server.afficheTitle = "";
        ZalviTroActivity screen = login();
        type(screen, R.id.txt_binding_phone, "13700000003");
        type(screen, R.id.txt_binding_authcode, sendCode(screen, R.id.button_binding_authcode, "13700000003", "bind_phone"));
        click(screen, R.id.button_binding);
        waitForToast("手机号已绑定其它帐号，请更换手机号！");

        type(screen, R.id.txt_binding_phone, "13700000004");
        // A code the server never sent is rejected.
        type(screen, R.id.txt_binding_authcode, "123456");
        click(screen, R.id.button_binding);
        waitForToast("操作失败:验证码错误");
        // The previous sendCode left this button disabled, and sendCode asserts that the button
        // becomes disabled again, so it has to be enabled first.
        screen.findViewById(R.id.button_binding_authcode).setEnabled(true);
        type(screen, R.id.txt_binding_authcode, sendCode(screen, R.id.button_binding_authcode, "13700000004", "bind_phone"));
        click(screen, R.id.button_binding);
        waitForToast("绑定成功！");
        assertTrue(screen.isFinishing());
        // The server's login reply shows the binding was stored.
        assertTrue(serverGet("login?user_name=player01&password=secret1").contains("\"is_bindphone\":\"1\""));
    }

    @Test
    public void theRealNameCheckTakesAChineseNameAndAnEighteenCharacterId() throws Exception {
        server.afficheTitle = "";
        ZalviTroActivity screen = login();
        click(screen, R.id.button_certfication);
        // A Latin-script name is refused by a local check, so its toast is there at once.
        type(screen, R.id.txt_certification_name, "Zhang San");
        type(screen, R.id.txt_certification_idCard, "11010119900101123X");
        click(screen, R.id.button_certification);
        assertEquals("用户名只能输入汉字", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.txt_certification_name, "张三");
        // 17 characters, one short of the 18 required.
        type(screen, R.id.txt_certification_idCard, "11010119900101123");
        click(screen, R.id.button_certification);
        assertEquals("请输入18位数的身份证号码", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.txt_certification_idCard, "11010119900101123X");
        click(screen, R.id.button_certification);
        waitForToast("认证成功！");
        assertTrue(screen.isFinishing());
        assertTrue(serverGet("login?user_name=player01&password=secret1").contains("\"is_idauth\":\"1\""));
    }

    @Test
    public void myCentreShowsTheAccountReturnGoesBackAndTheBlankCloses() throws Exception {
        login();
        ZalviTroActivity centre = openUserCentre();
        // The top menu shows the account name and hides the return button.
        assertEquals("player01", text(centre, R.id.txt_user_info));
        assertFalse(shown(centre, R.id.button_menu_return));
        click(centre, R.id.button_modifypwd);
        assertEquals("修改密码", text(centre, R.id.txt_menu_title));
        // The account row is hidden because the password change is for the logged-in account.
        assertFalse(shown(centre, R.id.layout_changePassword_account));
        click(centre, R.id.button_menu_return);
        assertEquals("个人中心", text(centre, R.id.txt_menu_title));
        click(centre, R.id.layou_menu_blank);
        assertTrue(centre.isFinishing());
    }

    @Test
    public void thePasswordIsChangedInTheUserCentre() throws Exception {
        login();
        ZalviTroActivity centre = openUserCentre();
        click(centre, R.id.button_modifypwd);
        type(centre, R.id.txt_changePassword_formerPassword, "secret1");
        type(centre, R.id.txt_changePassword_newPassword, "secret9");
        click(centre, R.id.button_change_password);
        waitForToast("修改密码成功！");
        // Both the current login and the saved account now hold the new password.
        assertEquals("secret9", YYUserData.s_curPassword);
        assertEquals("secret9", YYUtil.getInstance().getUserData(game, "player01").GetSrcPassword());
    }

    @Test
    public void aPhoneIsBoundFromTheUserCentre() throws Exception {
        login();
        ZalviTroActivity centre = openUserCentre();
        click(centre, R.id.button_bind_mobile);
        type(centre, R.id.txt_phone, "13600000005");
        type(centre, R.id.txt_authcode, sendCode(centre, R.id.button_authcode, "13600000005", "bind_phone"));
        click(centre, R.id.button_binding);
        waitForToast("绑定成功！");
        assertTrue(centre.isFinishing());
    }

    @Test
    public void payRecordsListThePaidOrdersOrSayThereAreNone() throws Exception {
        login();
        ZalviTroActivity centre = openUserCentre();
        click(centre, R.id.button_pay_record);
        waitFor(() -> shown(centre, R.id.order_null));

        String uid = YYUserData.s_curUserId;
        // Two orders are created, but only order 2 is marked paid, so the list has one row: 30.0
        // at pay type 10 with that type's label.
        serverGet("sign?user_id=" + uid + "&pay_type=1&money=6.0&goods_name=gems&out_trade_no=a");
        serverGet("sign?user_id=" + uid + "&pay_type=10&money=30.0&goods_name=gems&out_trade_no=b");
        server.markPaid("2");
        // A new centre is opened so the records are fetched again after the orders were created.
        ZalviTroActivity again = openUserCentre();
        click(again, R.id.button_pay_record);
        waitFor(() -> shown(again, R.id.order_info_title));
        ListView orders = again.findViewById(R.id.list_order_info);
        assertEquals(1, orders.getAdapter().getCount());
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("30.0元", text(row.findViewById(R.id.order_money)));
        assertEquals("微信", text(row.findViewById(R.id.order_type)));
        assertEquals("成功", text(row.findViewById(R.id.order_status)));
    }

    @Test
    public void payRecordsAreSortedNewestFirst() throws Exception {
        login();
        ZalviTroActivity centre = openUserCentre();
        click(centre, R.id.button_pay_record);
        waitFor(() -> shown(centre, R.id.order_null));
        XY_MenuView menu = (XY_MenuView) centre.getFragmentManager().findFragmentByTag("flag");
        // The reply is fed straight to the callback. Its open_time values give the order 2
        // (March), 3 (February), 1 (January), newest first, and the bank_type of the row that ends
        // up second is mapped to its label.
        menu.GetPayOrderCallback(0, "{\"ret\":0,\"data\":["
                + "{\"order_id\":\"1\",\"money\":\"1\",\"open_time\":\"2026-01-02 10:00:00\",\"bank_type\":\"1\",\"game_status\":\"1000\"},"
                + "{\"order_id\":\"2\",\"money\":\"2\",\"open_time\":\"2026-03-01 09:00:00\",\"bank_type\":\"20\",\"game_status\":\"1000\"},"
                + "{\"order_id\":\"3\",\"money\":\"3\",\"open_time\":\"2026-02-01 09:00:00\",\"bank_type\":\"40\",\"game_status\":\"1000\"}]}");
        assertEquals("2", menu.PayOrder_data_list.get(0).get("order_id"));
        assertEquals("3", menu.PayOrder_data_list.get(1).get("order_id"));
        assertEquals("1", menu.PayOrder_data_list.get(2).get("order_id"));
        assertEquals("爱贝支付", menu.PayOrder_data_list.get(1).get("type"));
    }

    @Test
    public void switchAccountClosesTheCentreAndLogsOut() throws Exception {
        login();
        boolean[] loggedOut = {false};
        // The logout callback must run, and the current user id must be cleared, when the account
        // is switched.
        ZalviTroManager.setLogoutCallback(() -> loggedOut[0] = true);
        ZalviTroActivity centre = openUserCentre();
        click(centre, R.id.button_switch_account);
        assertTrue(centre.isFinishing());
        assertTrue(loggedOut[0]);
        assertEquals("", YYUserData.s_curUserId);
    }
}
