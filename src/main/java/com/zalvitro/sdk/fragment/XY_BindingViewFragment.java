/*
 * Shows a two-tab screen, phone binding and real-name certification. A tab is hidden when the
 * YYUserData flags mark its task as done or disabled, and the host activity closes when neither
 * tab remains. The visible tab is auto-clicked, so onClick sets type and update swaps the matching
 * lazily inflated panel into binding_menu_content. Panel buttons lead to onSendCode,
 * onReqBindingMobile or onSubmitCertification, which validate input and call httpRequest with a
 * numeric tag. httpCallback acts on tags 4 and 8 and closes the activity on success, while a
 * CountDownTimer locks the code button after each send until it finishes or onDestroy cancels it.
 */
package com.zalvitro.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.ZalviTroManager;

import org.json.JSONException;
import org.json.JSONObject;

public class XY_BindingViewFragment extends YYBaseFragment {
    // 0手机绑定 1实名认证
    public int type = 0;
    // 选项菜单内容区域
    protected FrameLayout binding_menu_content = null;
    protected RadioButton button_binding_mobile = null;// 手机绑定
    protected RadioButton button_certfication = null;// 实名认证

    // 绑定
    public View bindingMobile_content = null;
    // 手机号
    protected EditText txt_binding_phone = null;
    // 验证码
    protected EditText txt_binding_authcode = null;
    /**
     * Disabled and relabelled with the remaining seconds while a countdown runs.
     */
    protected Button button_binding_authcode = null;
    /**
     * Kept so a new countdown or onDestroy can cancel the running one; it stays set after the
     * timer finishes until cancelTimer clears it.
     */
    private CountDownTimer count_timer = null;
    /**
     * Countdown length in seconds; codeCountdown multiplies it by 1000, so 60 gives 60000 ms with
     * a tick every 1000 ms.
     */
    private int timer_num = 60;
    //实名认证
    public View certfication_content = null;
    /**
     * Both certification fields stay null until panel 1 is first shown by update.
     */
    public EditText txt_certification_name = null;
    public EditText txt_certification_idCard = null;

    /**
     * Public no-argument constructor, which Android requires to recreate the fragment.
     */
    public XY_BindingViewFragment() {

    }

    /**
     * 创建视图;
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation throws, null is returned; a later failure returns a partly wired view.
        View rootView = null;
        try {
            rootView = inflater.inflate(ResId.getResId("layout", "xygame_binding_fragment"), container, false);
            // Both tab buttons and the close button report to onClick.
            regClickListener(rootView, ResId.getResId("id", "button_certfication"));
            regClickListener(rootView, ResId.getResId("id", "button_binding_mobile"));
            regClickListener(rootView, ResId.getResId("id", "button_close"));
            // 额外区域
            binding_menu_content = (FrameLayout) rootView.findViewById(ResId.getResId("id", "binding_menu_content"));

            // 获取菜单按钮
            button_binding_mobile = (RadioButton) rootView.findViewById(ResId.getResId("id", "button_binding_mobile"));
            button_certfication = (RadioButton) rootView.findViewById(ResId.getResId("id", "button_certfication"));

            // The certification tab is hidden when certification is turned off or already done,
            // and the phone tab when a phone is already bound.
            if (!YYUserData.s_isShowCertification) {
                button_certfication.setVisibility(View.GONE);
            } else {
                if (YYUserData.s_isCertification) {
                    button_certfication.setVisibility(View.GONE);
                }
            }
            if (YYUserData.s_isBindPhone) {
                button_binding_mobile.setVisibility(View.GONE);
            }

            // With both tabs hidden there is nothing to show, so the activity finishes at once;
            // otherwise performClick runs onClick for the first visible tab, with phone binding
            // preferred, which loads its panel.
            if (button_binding_mobile.getVisibility() == View.GONE && button_certfication.getVisibility() == View.GONE) {
                onReturn();
            } else {
                if (button_binding_mobile.getVisibility() != View.GONE) {
                    button_binding_mobile.performClick();
                } else {
                    button_certfication.performClick();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /********************************************************************/
    //操作界面
    //更新绑定信息
    public void update() {
        // Clearing first lets a cached panel be added again, since a view that still has a parent
        // cannot be added. Because panels are kept in fields, typed text survives tab switches.
        binding_menu_content.removeAllViews();
        switch (type) {
            case 0:
                // Inflated only on first selection, so txt_binding_phone, txt_binding_authcode and
                // button_binding_authcode are null until phone binding has been shown once.
                if (bindingMobile_content == null) {
                    //加载手机绑定区域;
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, so addView below attaches it with the container's
                    // default layout params.
                    bindingMobile_content = inflater.inflate(
                            ResId.getResId("layout", "xygame_fragment_binding_phone_view"), null);
                    //button
                    regClickListener(bindingMobile_content, ResId.getResId("id", "button_binding_authcode"));
                    regClickListener(bindingMobile_content, ResId.getResId("id", "button_binding"));
                    //text
                    txt_binding_phone = (EditText) bindingMobile_content.findViewById(ResId.getResId("id", "txt_binding_phone"));
                    txt_binding_authcode = (EditText) bindingMobile_content.findViewById(ResId.getResId("id", "txt_binding_authcode"));
                    button_binding_authcode = (Button) bindingMobile_content.findViewById(ResId.getResId("id", "button_binding_authcode"));
                }
                binding_menu_content.addView(bindingMobile_content);
                break;
            case 1:
                // Same lazy pattern for the certification panel and its two text fields.
                if (certfication_content == null) {
                    //加载实名认证区域;
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    certfication_content = inflater.inflate(
                            ResId.getResId("layout", "xygame_fragment_certification_view"), null);
                    //button
                    regClickListener(certfication_content, ResId.getResId("id", "button_certification"));
                    //text
                    txt_certification_name = (EditText) certfication_content.findViewById(ResId.getResId("id", "txt_certification_name"));
                    txt_certification_idCard = (EditText) certfication_content.findViewById(ResId.getResId("id", "txt_certification_idCard"));
                }
                binding_menu_content.addView(certfication_content);
                break;
            default:
                break;

        }
    }
    /********************************************************************/

    /**
     * ui界面控件点击事件;
     */
    @Override
    public void onClick(View v) {
        try {
            // ResId returns runtime values rather than constants, so the ids are compared in an if
            // chain instead of a switch.
            final int id = v.getId();
            //返回
            if (id == ResId.getResId("id", "button_close")) {
                onReturn();
            }
            //手机绑定
            else if (id == ResId.getResId("id", "button_binding_mobile")) {
                type = 0;
                update();
            }
            //实名认证
            else if (id == ResId.getResId("id", "button_certfication")) {
                type = 1;
                update();
            }
            //获取手机验证码
            else if (id == ResId.getResId("id", "button_binding_authcode")) {
                // The panel buttons only exist after update has inflated their panel, so these
                // branches cannot fire earlier.
                onSendCode();
            }
            //手机绑定
            else if (id == ResId.getResId("id", "button_binding")) {
                onReqBindingMobile();
            }
            //实名认证
            else if (id == ResId.getResId("id", "button_certification")) {
                onSubmitCertification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /********************************************************************/
    //手机绑定
    public void onSendCode() {
        String phone = txt_binding_phone.getText().toString();
        // 仅校验手机号，密码使用固定的合法值
        String password = "1234567";
        //验证手机号
        if (YYUtil.checkPhoneNameAndPassword(getActivity(), phone, password) == false) {
            return;
        }
        // The code request carries the current user name from YYUserData and the purpose
        // "bind_phone".
        String url = YYUtil.getSendCodeUrl(getActivity(), YYUserData.s_curUserName, phone, "bind_phone");
        if (ZalviTroManager.isDebug()) {
            YYUtil.getInstance().logs("register code:" + url);
        }
        // httpCallback has no branch for tag 6, so only a non-zero resultCode produces feedback
        // for it.
        httpRequest(6, url);
        // The countdown starts right after sending, without waiting for the response.
        onGetPhoneCode(true);
    }

    /**
     * The Boolean parameter shadows the field type. true locks the button and starts the
     * countdown, and false unlocks it; null would throw on unboxing.
     */
    public void onGetPhoneCode(Boolean type) {
        if (type) {
            button_binding_authcode.setEnabled(false);
            button_binding_authcode.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_n")));
            codeCountdown();
        } else {
            button_binding_authcode.setEnabled(true);
            button_binding_authcode.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_s")));
        }
    }

    public void codeCountdown() {
        cancelTimer();
        // Any previous timer is cancelled first so two timers never write to the same button.
        count_timer = new CountDownTimer(timer_num * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division turns the remaining milliseconds into whole seconds, e.g. 42500
                // ms shows as 42.
                button_binding_authcode.setText("（" + millisUntilFinished / 1000 + "）" + getResources().getString(ResId.getResId("string", "xygame_count_code")));
            }

            @Override
            public void onFinish() {
                // Restores the normal label, then re-enables the button through
                // onGetPhoneCode(false).
                button_binding_authcode.setText(getResources().getString(ResId.getResId("string", "xygame_get_code")));
                onGetPhoneCode(false);
            }
        }.start();
    }

    public void cancelTimer() {
        if (count_timer != null) {
            count_timer.cancel();
            count_timer = null;
        }
    }

    /**
     * 返回;
     */
    @Override
    public boolean onReturn() {
        // Finishes the whole host activity rather than popping this fragment; true reports the
        // return as handled.
        getActivity().finish();
        return true;
    }

    /********************************************************************/
    public void onReqBindingMobile() {
        // These fields are set because button_binding only exists once the phone panel is
        // inflated.
        String phone = txt_binding_phone.getText().toString();
        String code = txt_binding_authcode.getText().toString();
        // 仅校验手机号，密码使用固定的合法值
        String password = "1234567";
        //验证手机号
        if (YYUtil.checkPhoneNameAndPassword(getActivity(), phone, password) == false) {
            return;
        }
        // The code is checked only after the phone passes; the first failure stops the request.
        if (YYUtil.checkCode(getActivity(), code) == false) {
            return;
        }
        String url = YYUtil.getBindingMobile(getActivity(), YYUserData.s_curUserName, phone, code);
        if (ZalviTroManager.isDebug()) {
            YYUtil.getInstance().logs("find password :" + url);
        }
        // Tag 4 is the binding branch in httpCallback; the wait dialog appears after the request
        // is fired.
        httpRequest(4, url);
        createWaitDialog("正在绑定中...", null);
    }

    /********************************************************************/
    //实名认证
    public void onSubmitCertification() {
        String userName = txt_certification_name.getText().toString();
        String userNumber = txt_certification_idCard.getText().toString();
        // Accepts one or more characters from U+4E00 to U+9FA5 only, so empty input, spaces,
        // digits and Latin letters fail.
        if (!userName.matches("[\u4e00-\u9fa5]+")) {
            Toast.makeText(getActivity(), "用户名只能输入汉字", Toast.LENGTH_LONG).show();
            return;
        }
        // Requires exactly 18 characters; their content is not checked here.
        if (userNumber.length() < 18 || userNumber.length() > 18) {
            Toast.makeText(getActivity(), "请输入18位数的身份证号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds the URL with ZalviTroManager.m_activity as the context, unlike the other requests
        // here, which use getActivity.
        String url = YYUtil.getCertificationUrl(ZalviTroManager.m_activity, userName, userNumber);
        httpRequest(8, url);
        createWaitDialog("正在提交中...", null);
    }
    /********************************************************************/

    /*
     * 网络请求回调;
     */
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        // In debug builds, tags 4 and 8 are logged by label and any other tag by its number.
        if (ZalviTroManager.isDebug()) {
            String requestStr = "" + requestType;
            if (requestType == 4) {
                requestStr = "update";
            } else if (requestType == 8) {
                requestStr = "certification";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
            YYUtil.getInstance().logs(strLog);
        }

        //错误请求 如:网络断开 链接超时等
        if (resultCode != 0) {
            Toast.makeText(getActivity(), "请求失败 " + resultStr, Toast.LENGTH_SHORT).show();
            return;
        }

        if (requestType == 4) {
            try {
                // The reply must be JSON with an int "ret"; a bad body or a missing field throws
                // JSONException, which is only printed, with no toast.
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret = jsonArg.getInt("ret");
                if (ret == 0) {
                    Toast.makeText(getActivity(), "绑定成功！", Toast.LENGTH_SHORT).show();
                    onReturn();
                } else if (-4 == ret) {
                    Toast.makeText(getActivity(), "手机号已绑定其它帐号，请更换手机号！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "操作失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType == 8) {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret = jsonArg.getInt("ret");
                if (ret == 0) {
                    Toast.makeText(getActivity(), "认证成功！", Toast.LENGTH_SHORT).show();
                    onReturn();
                } else if (-4 == ret || -7 == ret || -6 == ret) {
                    Toast.makeText(getActivity(), jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "操作失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDestroy() {
        // Cancelling here stops onTick from calling getResources after the fragment is gone, which
        // would throw.
        cancelTimer();
        super.onDestroy();
    }
}
