/*
 * Builds the recharge screen. It shows the buyer name, amount and goods, plus one selectable row
 * per payment channel whose type codes YYUtil reports as open. Tapping a row stores a numeric pay
 * type in m_payType. Submitting either opens the signed URL in ZalviTroPayActivity (types 5, 11,
 * 40, 21) or requests a signature over HTTP through pay(). httpCallback accepts only the newest
 * request id, retries failures, and hands a successful reply to the Alipay, Heepay or Yeepay
 * handler chosen by m_payType. The wait dialog opened on submit is cleared on the final result, or
 * when the fragment starts again.
 */
package com.zalvitro.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HeepayPlugin;
import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.ZalviTroManager;
import com.zalvitro.sdk.ZalviTroPayActivity;
import com.zalvitro.sdk.alipay.PayResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值界面
 */
public class XY_PayViewFragment extends YYBaseFragment {

    /**
     * Selected pay type code; 0 means nothing is chosen yet, and submit refuses to proceed.
     */
    protected int m_payType = 0;
    protected View m_aliView = null;
    protected View m_weiXinView = null;
    protected View m_UnionView = null;
    protected View m_aibeiView = null;
    protected TextView pay_hint=null;
    /**
     * Id of the newest signature request. pay() bumps it on each attempt, so replies to older
     * attempts fail the equality check in httpCallback and are dropped.
     */
    protected int m_requestType = 100000;
    /**
     * Signature attempts made since the last submit, capped by the retry check in httpCallback.
     */
    protected int m_requestTimes = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

        m_isAutoCloseWait = false;
        View rootView = null;
        try {
            rootView = inflater.inflate(
                    ResId.getResId("layout", "xygame_pay_view"), container,
                    false);

            this.regClickListener(rootView,
                    ResId.getResId("id", "xygame_pay_btn_submit"));
            this.regClickListener(rootView,
                    ResId.getResId("id", "xygame_pay_btn_return"));
            this.regClickListener(rootView,
                    ResId.getResId("id", "xygame_pay_layout_ali"));
            this.regClickListener(rootView,
                    ResId.getResId("id", "xygame_pay_layout_weixin"));
            this.regClickListener(rootView,
                    ResId.getResId("id", "xygame_pay_layout_union"));
            this.regClickListener(rootView,
                    ResId.getResId("id", "xygame_pay_layout_aibei"));
            m_aliView = rootView.findViewById(ResId.getResId("id",
                        "xygame_pay_layout_ali"));
            m_weiXinView = rootView.findViewById(ResId.getResId("id",
                        "xygame_pay_layout_weixin"));
            m_UnionView = rootView.findViewById(ResId.getResId("id",
                        "xygame_pay_layout_union"));
            m_aibeiView = rootView.findViewById(ResId.getResId("id",
                        "xygame_pay_layout_aibei"));
            pay_hint = (TextView) rootView.findViewById(ResId.getResId("id",
                    "xygame_pay_hint"));

                // All four rows start hidden, and each is shown below only if at least one of its
                // pay type codes is open.
                m_aliView.setVisibility(View.GONE);
                m_weiXinView.setVisibility(View.GONE);
                m_UnionView.setVisibility(View.GONE);
                m_aibeiView.setVisibility(View.GONE);

                TextView textUser = (TextView) rootView.findViewById(ResId.getResId("id", "xygame_pay_text_user"));
                textUser.setText(YYUserData.s_curUserName);
                TextView textMoney = (TextView) rootView.findViewById(ResId.getResId("id", "xygame_pay_text_money"));
                textMoney.setText(YYUtil.s_payMoney + "元");
                TextView textGoods = (TextView) rootView.findViewById(ResId.getResId("id", "xygame_pay_text_goods"));
                textGoods.setText(YYUtil.s_goodsName);

            // The ali row covers codes 1 and 5, weixin 2, 10 and 11, union 3, 20 and 21, and the
            // aibei row only 40.
            if(YYUtil.getInstance().isOpenPayType(1)
                    || YYUtil.getInstance().isOpenPayType(5)){
                m_aliView.setVisibility(View.VISIBLE);
            }
            if(YYUtil.getInstance().isOpenPayType(2)
                    || YYUtil.getInstance().isOpenPayType(10)
                    || YYUtil.getInstance().isOpenPayType(11)){
                m_weiXinView.setVisibility(View.VISIBLE);
                // performClick runs the click listener registered above, so when the weixin row is
                // shown it is also preselected and m_payType is set before the user taps anything.
                m_weiXinView.performClick();
            }

            if(YYUtil.getInstance().isOpenPayType(3)
                    || YYUtil.getInstance().isOpenPayType(20)
                    || YYUtil.getInstance().isOpenPayType(21)){
                m_UnionView.setVisibility(View.VISIBLE);
            }

            if(YYUtil.getInstance().isOpenPayType(40)){
                m_aibeiView.setVisibility(View.VISIBLE);
            }

            // With exactly one open pay type the selection step is skipped: a type already set by
            // the preselect above is kept, otherwise getPayType() is used, then submit fires at
            // once. Example: only code 10 is open, the weixin click sets 10, the size is 1, so 10
            // is kept and submit goes to pay() because 10 is not a web type.
            if(YYUtil.getInstance().getPayTypeSize() == 1) {
                m_payType = m_payType == 0 ? YYUtil.getInstance().getPayType() : m_payType;
                rootView.findViewById(ResId.getResId("id", "xygame_pay_btn_submit")).performClick();
            }
        } catch (Exception e) {
            // Any failure while building, such as a missing view id, is only printed, and the view
            // as far as it was built (possibly null) is returned.
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == ResId.getResId("id", "xygame_pay_btn_return")) {

                getActivity().finish();

            } else if (id == ResId.getResId("id", "xygame_pay_btn_submit")) {

                // Without a selection nothing is sent and no dialog is opened.
                if (0 == m_payType) {
                    Toast.makeText(getActivity(), "请选择支付方式！", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                this.createWaitDialog("发起支付中...", "");
                // Resetting the counter gives each submit its own full set of attempts.
                m_requestTimes = 0;

                // These codes skip the signature request and load the signed URL directly in the
                // pay activity; all other codes go through pay() and httpCallback.
                if (5 == m_payType || 11 == m_payType || 40 == m_payType || 21 == m_payType) {// 网页支付
                    webPay();
                } else {
                    this.pay();
                }
            } else if (id == ResId.getResId("id", "xygame_pay_layout_ali")) {

                // The first open code in this order wins. If none is open, m_payType keeps its
                // previous value while this row is still highlighted; the other rows follow the
                // same rule.
                if(YYUtil.getInstance().isOpenPayType(1)){
                    m_payType = 1;
                }else if(YYUtil.getInstance().isOpenPayType(5)){
                    m_payType = 5;
                }

                // Only the chosen row gets the selection drawable; color 0 makes the other three
                // transparent.
                m_aliView.setBackgroundResource(ResId.getResId("drawable", "xygame_pay_select_bg_x"));
                m_weiXinView.setBackgroundColor(0);
                m_UnionView.setBackgroundColor(0);
                m_aibeiView.setBackgroundColor(0);

                pay_hint.setText("* 支付宝支付，便捷有保障");

            } else if (id == ResId.getResId("id", "xygame_pay_layout_weixin")) {

                // Here 2 wins over 10, and 10 over 11.
                if(YYUtil.getInstance().isOpenPayType(2)){
                    m_payType = 2;
                }else if(YYUtil.getInstance().isOpenPayType(10)){
                    m_payType = 10;
                }else if(YYUtil.getInstance().isOpenPayType(11)){
                    m_payType = 11;
                }

                m_aliView.setBackgroundColor(0);
                m_weiXinView.setBackgroundResource(ResId.getResId("drawable", "xygame_pay_select_bg_x"));
                m_UnionView.setBackgroundColor(0);
                m_aibeiView.setBackgroundColor(0);

                pay_hint.setText("* 微信支付，便捷有保障");

            } else if (id == ResId.getResId("id", "xygame_pay_layout_union")) {

                if(YYUtil.getInstance().isOpenPayType(3)){
                    m_payType = 3;
                }else if(YYUtil.getInstance().isOpenPayType(20)){
                    m_payType = 20;
                }else if(YYUtil.getInstance().isOpenPayType(21)){
                    m_payType = 21;
                }

                m_aliView.setBackgroundColor(0);
                m_weiXinView.setBackgroundColor(0);
                m_UnionView.setBackgroundResource(ResId.getResId("drawable", "xygame_pay_select_bg_x"));
                m_aibeiView.setBackgroundColor(0);

                pay_hint.setText("* 银联支付，便捷有保障");

            } else if (id == ResId.getResId("id", "xygame_pay_layout_aibei")) {

                if(YYUtil.getInstance().isOpenPayType(40)){
                    m_payType = 40;
                }

                m_aliView.setBackgroundColor(0);
                m_weiXinView.setBackgroundColor(0);
                m_UnionView.setBackgroundColor(0);
                m_aibeiView.setBackgroundResource(ResId.getResId("drawable", "xygame_pay_select_bg_x"));

                pay_hint.setText("* 爱贝支付，便捷有保障");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pay() {
        // A new id per attempt, retries included, so only the reply to this call is handled.
        m_requestType++;
        m_requestTimes++;

        // The URL is built from the current m_payType; its reply arrives later in httpCallback
        // under m_requestType.
        String url = YYUtil.getSignUrl(getActivity(), m_payType);
        if(ZalviTroManager.isDebug()) {
            YYUtil.getInstance().logs("SignUrl:" + url);
        }

        httpRequest(m_requestType, url);
    }

    /**
     * Unlike pay(), this makes no HTTP request and leaves both counters untouched. The URL reaches
     * the pay activity through the static WebViewFragment.s_loadUrl, which is written before
     * startActivity so it is in place when the activity opens.
     */
    public void webPay() {
        String url = YYUtil.getSignUrl(getActivity(), m_payType);
        if(ZalviTroManager.isDebug()) {
            YYUtil.getInstance().logs("SignUrl:" + url);
        }
        WebViewFragment.s_loadUrl = url;
        //创建intent发起跳转
        getActivity().startActivity(new Intent(getActivity().getBaseContext(), ZalviTroPayActivity.class));
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        // Replies whose id is not the newest m_requestType, such as late answers to an earlier
        // attempt, are ignored entirely.
        if (requestType == m_requestType) {
            if(ZalviTroManager.isDebug()) {
                String strLog = String.format("payType:%d, requestType:%d, resultCode:%d, resultStr:%s", m_payType, requestType, resultCode, resultStr);
                YYUtil.getInstance().logs(strLog);
            }

            if (resultCode != 0) {
                // The failed attempt is already counted, so at most 10 requests go out: failures
                // of attempts 1 to 9 retry, and the failure of attempt 10 shows the error. The
                // wait dialog stays up during retries.
                if(m_requestTimes < 10){ //重试几次
                    this.pay();
                    return;
                }

                Toast.makeText(getActivity(), "获取签名失败 " + resultStr,
                        Toast.LENGTH_SHORT).show();
                if(ZalviTroManager.isDebug()) {
                    YYUtil.getInstance().logs("获取签名失败 " + resultStr);
                }
                this.clearWaitDialog();
                return;
            } else {

                // On transport success the dialog closes before the body is read; each handler
                // checks the body's own ret code.
                this.clearWaitDialog();

                if (1 == m_payType) {
                    onAliSignCallback(resultStr);
                } else if(10 == m_payType){
                    onHeepaySignCallback(resultStr);
                }else if(20 == m_payType || 21 == m_payType){
                    onYeepaySignCallback(resultStr);
                }

            }
        }
    }

    public void onAliSignCallback(String resultStr) {
        try {
            // The reply is expected as ret, msg and data.pay_info. A missing ret or msg, or
            // malformed JSON, raises JSONException, which is only printed.
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (0 == ret) {
                // org.json getJSONObject throws rather than returning null, so has() is what
                // handles an absent data key; a present but non-object value still lands in the
                // catch.
                if (!jsonArg.has("data")
                        || jsonArg.getJSONObject("data") == null) {
                    YYUtil.getInstance().logs("ali sign callback data empty!");
                } else {
                    JSONObject jsonData = jsonArg.getJSONObject("data");

                    if (!jsonData.has("pay_info")
                            || jsonData.getString("pay_info") == null) {
                        YYUtil.getInstance().logs("ali sign callback data arg empty!");
                    } else {

                        final String payInfo = jsonData.getString("pay_info");
                        if(ZalviTroManager.isDebug()) {
                            YYUtil.getInstance().logs("AliSignInfo:" + payInfo);
                        }

                        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new
                        // thread. Only the result string is posted back to the main thread, where
                        // alipayCallback shows Toasts and may finish the activity.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                try{
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(getActivity());
                                    // 调用支付接口
                                    final String result = alipay.pay(payInfo, true);

                                    // 处理返回结果
                                    YYUtil.runMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alipayCallback(result);
                                        }
                                    });
                                }catch (Exception e) {
                                    // An exception on the worker thread is printed and no result
                                    // is posted, so the screen shows no outcome.
                                    e.printStackTrace();
                                }
                            }

                        };

                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                }

            } else {
                // A non-zero ret shows the server's msg; the wait dialog was already cleared in
                // httpCallback.
                Toast.makeText(getActivity(),
                        "获取签名失败:" + jsonArg.getString("msg"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void alipayCallback(String result) {
        // PayResult splits the raw result string; only resultStatus and memo are used here.
        PayResult payResult = new PayResult(result);

        String resultStatus = payResult.getResultStatus();

        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            Toast.makeText(getActivity().getApplicationContext(), "支付成功",
                    Toast.LENGTH_SHORT).show();
            // Success closes the hosting activity; the toast uses the application context so it is
            // not tied to the activity being finished.
            getActivity().finish();
        } else {
            // 支付结果确认中
            if (TextUtils.equals(resultStatus, "8000")) {
                Toast.makeText(getActivity(), "支付结果确认中", Toast.LENGTH_SHORT)
                        .show();

            } else if (TextUtils.equals(resultStatus, "6001")) {
                Toast.makeText(getActivity(), "取消支付！", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // 其他值判断为支付失败
                Toast.makeText(getActivity(),
                        "支付失败:" + payResult.getMemo(), Toast.LENGTH_SHORT)
                        .show();
            }
            // Pending (8000) and cancel (6001) are also logged under the failure text in debug
            // builds, and none of these outcomes closes the screen.
            if(ZalviTroManager.isDebug()) {
                YYUtil.getInstance().logs(
                        "支付失败: " + resultStatus + ", " + payResult.getMemo());
            }

        }
    }


    public void onHeepaySignCallback(String resultStr) {
        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (0 == ret) {
                if (!jsonArg.has("data")
                        || jsonArg.getJSONObject("data") == null) {
                    YYUtil.getInstance().logs("heepay sign callback data empty!");
                } else {
                    JSONObject jsonData = jsonArg.getJSONObject("data");

                    // The same envelope as the Alipay reply, but data must carry token_id,
                    // agent_id and order_id; the first missing one is logged and no payment
                    // starts.
                    if (!jsonData.has("token_id")
                            || jsonData.getString("token_id") == null) {
                        YYUtil.getInstance().logs("heepay sign callback data token_id empty!");
                    }else if (!jsonData.has("agent_id")
                            || jsonData.getString("agent_id") == null) {
                        YYUtil.getInstance().logs("heepay sign callback data agent_id empty!");
                    } else if (!jsonData.has("order_id")
                            || jsonData.getString("order_id") == null) {
                        YYUtil.getInstance().logs("heepay sign callback data order_id empty!");
                    } else {

                        String tokenId = jsonData.getString("token_id");
                        String agentId = jsonData.getString("agent_id");
                        String billNo = jsonData.getString("order_id");

                        if(ZalviTroManager.isDebug()) {
                            YYUtil.getInstance().logs("HeepaySignInfo tokenId:" + tokenId + " billNo:" + billNo);
                        }

                        // The plugin takes one comma-joined string of token, agent id, order id
                        // and a fixed trailing 30. For example token t1, agent a2 and order o3
                        // give "t1,a2,o3,30".
                        HeepayPlugin.pay(getActivity(), tokenId+","+agentId+","+billNo+",30");

                    }
                }

            } else {
                Toast.makeText(getActivity(),
                        "获取签名失败:" + jsonArg.getString("msg"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onYeepaySignCallback(String resultStr) {
        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (0 == ret) {
                if (!jsonArg.has("data")
                        || jsonArg.getJSONObject("data") == null) {
                    YYUtil.getInstance().logs("yeepay sign callback data empty!");
                } else {
                    JSONObject jsonData = jsonArg.getJSONObject("data");

                    // Here data.pay_url is a page to open rather than SDK parameters; it reaches
                    // ZalviTroPayActivity through the same static field webPay() uses.
                    if (!jsonData.has("pay_url")
                            || jsonData.getString("pay_url") == null) {
                        YYUtil.getInstance().logs("yeepay sign callback data pay_url empty!");
                    } else {
                        WebViewFragment.s_loadUrl = jsonData.getString("pay_url");
                        if(ZalviTroManager.isDebug()) {
                            YYUtil.getInstance().logs("yeepay pay_url:" + WebViewFragment.s_loadUrl);
                        }

                        //创建intent发起跳转
                        getActivity().startActivity(new Intent(getActivity().getBaseContext(), ZalviTroPayActivity.class));

                    }
                }

            } else {
                Toast.makeText(getActivity(),
                        "获取签名失败:" + jsonArg.getString("msg"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, including the return from the pay activity,
        // so a dialog opened by submit does not stay up after a web payment.
        this.clearWaitDialog();
        super.onStart();
    }

}
