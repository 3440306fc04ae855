/*
 * Drives the pay screen that ZalviTroManager.pay opens and the web pay activity it can start, with
 * the offered pay ways set by the server's payTypes list. openPay sets that list before init, logs
 * a player in, closes the login screen and clears its start, so that openStarted gets the pay
 * screen for an order of 6. The tests then exercise the payment task's answers, the plugin's
 * signed order and activity results, and web pay. Web pay's WebViewClient keeps server pages and
 * hands app links to the system. Sign requests and page loads go through the in-process server and
 * are awaited with waitFor.
 */
package com.zalvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HeepayPlugin;
import com.zalvitro.sdk.fragment.XY_PayViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The pay screen, its four ways to pay, and web pay. */
public class PayTest extends SdkTestBase {

    /**
     * payTypes must be set before initSdk because init takes them from its reply. The int 6
     * becomes the double 6.0, which is why the screen and the sign request show 6.0.
     */
    private ZalviTroActivity openPay(Integer... payTypes) throws Exception {
        server.payTypes.clear();
        server.payTypes.addAll(Arrays.asList(payTypes));
        initSdk();
        loginAs("player01", "secret1", null).finish();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ZalviTroManager.pay(game, 6, "60 gems", "game-order-7", "extra-1");
        return openStarted(ZalviTroActivity.class);
    }

    private ZalviTroPayActivity webPayOpened() {
        // Web pay starts only after the sign answer arrives on a background thread, so this waits
        // until a started activity is queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return openStarted(ZalviTroPayActivity.class);
    }

    private static String loaded(ZalviTroPayActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.xygame_webView)).getLastLoadedUrl();
    }

    @Test
    public void thePayScreenShowsTheOrderAndTheOpenWaysAndReturnCloses() throws Exception {
        // Three server pay types show three ways and leave the fourth layout hidden. The hint
        // already names one way before any tap, and tapping another way changes it.
        ZalviTroActivity pay = openPay(1, 10, 20);
        assertEquals("player01", text(pay, R.id.xygame_pay_text_user));
        assertEquals("6.0元", text(pay, R.id.xygame_pay_text_money));
        assertEquals("60 gems", text(pay, R.id.xygame_pay_text_goods));
        assertTrue(shown(pay, R.id.xygame_pay_layout_ali));
        assertTrue(shown(pay, R.id.xygame_pay_layout_weixin));
        assertTrue(shown(pay, R.id.xygame_pay_layout_union));
        assertFalse(shown(pay, R.id.xygame_pay_layout_aibei));
        assertEquals("* 微信支付，便捷有保障", text(pay, R.id.xygame_pay_hint));
        click(pay, R.id.xygame_pay_layout_union);
        assertEquals("* 银联支付，便捷有保障", text(pay, R.id.xygame_pay_hint));
        click(pay, R.id.xygame_pay_btn_return);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payingWithoutAChosenWayIsTold() throws Exception {
        // With these two types no way is chosen on opening, so submit only shows a toast and sends
        // no sign request.
        ZalviTroActivity pay = openPay(1, 40);
        click(pay, R.id.xygame_pay_btn_submit);
        assertEquals("请选择支付方式！", ShadowToast.getTextOfLatestToast());
        assertTrue(requestsTo("sign").isEmpty());
    }

    @Test
    public void aSingleOpenWayStartsAtOnceAndTheUnpaidAnswerIsTold() throws Exception {
        // With a single type the pay starts without a tap; the unpaid answer is shown as a toast,
        // and the sign request carries the order's fields.
        openPay(1);
        waitForToast("取消支付！");
        String sign = requestsTo("sign").get(0);
        assertTrue(sign, sign.contains("&pay_type=1&money=6.0&goods_name=60 gems&out_trade_no=game-order-7&extra=extra-1"));
    }

    @Test
    public void aPaidAnswerOfThePaymentTaskClosesThePayScreen() throws Exception {
        ZalviTroActivity pay = openPay(1, 10);
        // Queues the answer PayTask gives on its next pay; with status 9000 the success toast
        // shows and the pay screen closes.
        PayTask.answerNextPay("resultStatus={9000};memo={};result={ok}");
        click(pay, R.id.xygame_pay_layout_ali);
        click(pay, R.id.xygame_pay_btn_submit);
        waitForToast("支付成功");
        assertTrue(pay.isFinishing());
    }

    @Test
    public void thePaymentTasksConfirmingAndFailedAnswersAreTold() throws Exception {
        ZalviTroActivity pay = openPay(1, 10);
        XY_PayViewFragment fragment = (XY_PayViewFragment) pay.getFragmentManager().findFragmentByTag("flag");
        // The callback is called directly with status 8000 and then 4000. The second toast ends
        // with the memo text, and neither answer closes the screen.
        fragment.alipayCallback("resultStatus={8000};memo={};result={}");
        assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());
        fragment.alipayCallback("resultStatus={4000};memo={余额不足;请换卡};result={}");
        assertEquals("支付失败:余额不足;请换卡", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void thePluginGetsTheSignedOrderAndItsResultComesBack() throws Exception {
        ZalviTroActivity pay = openPay(1, 10);
        // Cleared so that the wait below sees the order the plugin gets from this submit, not one
        // left by an earlier test.
        HeepayPlugin.s_lastPayInfo = null;
        click(pay, R.id.xygame_pay_btn_submit);
        waitFor(() -> HeepayPlugin.s_lastPayInfo != null);
        // The plugin's order string is comma separated, and field 1 is the app id 1001.
        String[] info = HeepayPlugin.s_lastPayInfo.split(",");
        assertEquals("1001", info[1]);
        assertEquals("30", info[3]);

        // Results come back through onActivityResult with respCode. 00 and -1 give toasts without
        // closing, the -1 one ending with respMessage, while 01 gives the success toast and
        // finishes the screen.
        shadowOf(pay).callOnActivityResult(0, 4128, new Intent().putExtra("respCode", "00"));
        assertEquals("处理中...", ShadowToast.getTextOfLatestToast());
        shadowOf(pay).callOnActivityResult(0, 4128, new Intent().putExtra("respCode", "-1").putExtra("respMessage", "卡被拒"));
        assertEquals("支付失败卡被拒", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        shadowOf(pay).callOnActivityResult(0, 4128, new Intent().putExtra("respCode", "01"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void theServersPayPageOpensInWebPay() throws Exception {
        ZalviTroActivity pay = openPay(10, 20);
        click(pay, R.id.xygame_pay_layout_union);
        click(pay, R.id.xygame_pay_btn_submit);
        ZalviTroPayActivity web = webPayOpened();
        // For this way the server answers with its own page, which web pay loads; the page shows
        // the goods name and the money.
        assertEquals(server.url() + "page?order_id=1", loaded(web));
        assertTrue(serverGet("page?order_id=1").contains("60 gems：6.0元"));
        // made again from its saved state, it still holds one web page
        ZalviTroPayActivity again = Robolectric.buildActivity(ZalviTroPayActivity.class, web.getIntent()).setup().recreate().get();
        assertEquals(1, again.getFragmentManager().getFragments().size());
    }

    @Test
    public void aWebWayOpensTheSignedUrlAndHandsPaymentAppLinksToTheSystem() throws Exception {
        ZalviTroActivity pay = openPay(5, 10);
        click(pay, R.id.xygame_pay_layout_ali);
        click(pay, R.id.xygame_pay_btn_submit);
        ZalviTroPayActivity web = webPayOpened();
        // For this way web pay loads the sign URL itself, with pay_type 5 in its query.
        assertTrue(loaded(web).startsWith(server.url() + "sign?app_id=1001&user_id="));
        assertTrue(loaded(web).contains("&pay_type=5&"));

        WebView view = web.findViewById(R.id.xygame_webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A weixin scheme URL is taken over (true) and started as an activity with that URL as its
        // data.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // An alipays URL is handed to the system as well, as an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp?x=1");
        Intent alipay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        // A server URL stays in the WebView: it becomes the last loaded URL and no activity is
        // started.
        client.shouldOverrideUrlLoading(view, server.url() + "page?order_id=1");
        assertEquals(server.url() + "page?order_id=1", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Return closes web pay.
        click(web, R.id.xygame_web_btn_return);
        assertTrue(web.isFinishing());
    }

    @Test
    public void aFailedSignIsTriedTenTimesThenTold() throws Exception {
        server.payTypes.clear();
        server.payTypes.add(1);
        initSdk();
        loginAs("player01", "secret1", null);
        // The server is stopped after init and login, so only the sign request fails.
        server.stop();
        ZalviTroManager.pay(game, 6, "60 gems", "game-order-7", "");
        openStarted(ZalviTroActivity.class);
        // Only the start of the toast is checked. String.valueOf covers the null text before any
        // toast shows, and all retries must end within waitFor's ten-second limit.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取签名失败"));
    }
}
