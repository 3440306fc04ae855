/*
 * Shows a password-reset form with account, phone, new password and SMS code fields. The code
 * button checks account, password and phone, asks for a code with purpose "reset_passwd", and
 * locks itself for a 60-second countdown. The confirm button checks those fields plus the code and
 * sends a modify request tagged 4. httpCallback acts only on tag 4: on success it stores the
 * returned user name and the typed password in YYUserData and through saveUserData, then swaps in
 * the login fragment, which is also what onReturn does.
 */
package com.zalvitro.sdk.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.ZalviTroManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：修改密码;
 */

public class XY_FindPasswordView extends YYBaseFragment {
    /**
     * Looked up in onCreateView; they stay null if inflation or an earlier lookup threw.
     */
    protected EditText m_editUser = null;
    protected EditText m_editPhone = null;
    protected EditText m_editPassword = null;
    protected EditText m_editCode = null;
    protected Button code_btn = null;
    private CountDownTimer count_timer = null;
    private int timer_num = 60;
    /**
     * Mirrors the last argument to onGetPhoneCode, true while a countdown runs; within this class
     * it is only read inside that method.
     */
    public Boolean in_code = false;

    /**
     * 创建视图;
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View rootView = null;
        try {
            rootView = inflater.inflate(ResId.getResId("layout","xygame_retrieve_password_view"),container,false);
            //button
            regClickListener(rootView,ResId.getResId("id", "button_binding"));
            regClickListener(rootView,ResId.getResId("id", "button_close"));
            regClickListener(rootView,ResId.getResId("id", "button_authcode"));

            //get edit
            m_editUser = (EditText) rootView.findViewById(ResId.getResId("id", "txt_account"));
            m_editPhone = (EditText) rootView.findViewById(ResId.getResId("id", "txt_phone"));
            m_editPassword = (EditText) rootView.findViewById(ResId.getResId("id", "txt_newPassword"));
            m_editCode = (EditText) rootView.findViewById(ResId.getResId("id", "txt_authcode"));
            code_btn = (Button) rootView.findViewById(ResId.getResId("id", "button_authcode"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * ui界面控件点击事件;
     */
    @Override
    public void onClick(View v) {
        try {
            // ResId values are not constants, so an if chain is used instead of a switch.
            final int id = v.getId();
            //返回;
            if (id == ResId.getResId("id", "button_close")) {
                onReturn();
            }
            //获取验证码
            else if (id == ResId.getResId("id", "button_authcode")) {
                onSendCode();
            }
            //确定
            else if (id == ResId.getResId("id", "button_binding")) {
                onReqFindPassWord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSendCode() {
        String userName = m_editUser.getText().toString();
        String userPhone = m_editPhone.getText().toString();
        String password = m_editPassword.getText().toString();
        //验证账号、密码和手机号
        if (YYUtil.checkNameAndPassword(getActivity(), userName, password) == false) {
            return;
        }
        if (YYUtil.checkPhoneName(getActivity(), userPhone) == false) {
            return;
        }
        // Same helper as phone binding, but with the purpose "reset_passwd".
        String url = YYUtil.getSendCodeUrl(getActivity(), userName, userPhone, "reset_passwd");
        if (ZalviTroManager.isDebug()) {
            YYUtil.getInstance().logs("register code:" + url);
        }
        // httpCallback ignores tag 6 entirely, so a failed send gives no message here.
        httpRequest(6, url);
        // The button locks at once, whatever the send result.
        onGetPhoneCode(true);
    }

    public void onGetPhoneCode(Boolean type) {
        in_code = type;
        if (in_code) {
            code_btn.setEnabled(false);
            code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_n")));
            codeCountdown();
        } else {
            code_btn.setEnabled(true);
            code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_s")));
        }
    }

    public void codeCountdown() {
        cancelTimer();
        // Cancels any earlier timer first; 60 seconds with 1-second ticks.
        count_timer = new CountDownTimer(timer_num * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds, e.g. 42500 ms as 42.
                code_btn.setText("（" + millisUntilFinished / 1000 + "）" + getResources().getString(ResId.getResId("string", "xygame_count_code")));
            }

            @Override
            public void onFinish() {
                code_btn.setText(getResources().getString(ResId.getResId("string", "xygame_get_code")));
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
        // A fresh login fragment replaces this one in the "zalvitro_activity" container each time.
        replaceFragment(ResId.getResId("id", "zalvitro_activity"),new XY_LoginViewFragment());
        return true;
    }

    public void onReqFindPassWord() {
        String userName = m_editUser.getText().toString();
        String userPhone = m_editPhone.getText().toString();
        String password = m_editPassword.getText().toString();
        //验证码
        String code = m_editCode.getText().toString();

        //验证手机号、验证码和密码
        if (YYUtil.checkPhoneName(getActivity(), userPhone) == false) {
            return;
        }
        if (YYUtil.checkCode(getActivity(), code) == false) {
            return;
        }
        if (YYUtil.checkNameAndPassword(getActivity(), userName, password) == false) {
            return;
        }
        // The account name is only checked locally; the user name to store comes back in the
        // reply.
        String url = YYUtil.getModifyUrl(getActivity(), userPhone, password, password, code);
        if (ZalviTroManager.isDebug()) {
            YYUtil.getInstance().logs("find password :" + url);
        }
        // Tag 4 is the only one httpCallback handles; the wait dialog appears after sending.
        httpRequest(4, url);
        createWaitDialog("修改中...", null);
    }

    /*
     * 网络请求回调;
     */
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        if (ZalviTroManager.isDebug()) {
            String requestStr = "" + requestType;
            if (requestType == 4) {
                requestStr = "update";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
            YYUtil.getInstance().logs(strLog);
        }
        if (requestType == 4) {
            //错误请求 如:网络断开 链接超时等
            if (resultCode != 0) {
                Toast.makeText(getActivity(), "修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonArg = new JSONObject(resultStr);
                    int ret = jsonArg.getInt("ret");
                    if (ret == 0) {
                        // A missing "data" object throws JSONException and ends in the generic
                        // failure toast.
                        JSONObject jsonData = jsonArg.getJSONObject("data");
                        // Without "user_name" the failure is only logged; no toast appears and the
                        // form stays open.
                        if (!jsonData.has("user_name")) {
                            YYUtil.getInstance().logs("findpasswodrd callback data user_name empty!");
                        } else {
                            // 用户名
                            String userName = jsonData.getString("user_name");

                            // 密码
                            String password = m_editPassword.getText().toString();
                            // 名字 密码 存储到内存;
                            YYUserData.s_curUserName = userName;
                            YYUserData.s_curPassword = password;

                            // 成功后，保存账号密码；
                            YYUtil.getInstance().saveUserData(getActivity(), userName, password);
                            Toast.makeText(getActivity(), "修改密码成功！", Toast.LENGTH_SHORT).show();
                            replaceFragment(ResId.getResId("id", "zalvitro_activity"),new XY_LoginViewFragment());
                        }
                    } else if (-1 == ret) {
                        Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
                    } else if (-2 == ret) {
                        Toast.makeText(getActivity(), "原密码错误", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "修改密码失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A parse failure is printed and also reported with a generic toast.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "修改密码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so onTick cannot use resources after the fragment is destroyed.
        cancelTimer();
        super.onDestroy();
    }
}
