/*
 * Runs phone-number registration: it validates the number, asks the server for a verification
 * code, and posts number, password and code as a register request. Sending a code locks the code
 * button for a 60-second countdown held in count_timer. That timer is cancelled before a new one
 * starts and when the fragment is destroyed. httpCallback acts only on request type 3. On success
 * it stores the credentials in YYUserData and local storage, then switches to the login fragment,
 * as the close button also does.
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
 * 手机注册界面
 */
public class XY_PhoneRegister extends YYBaseFragment {
	protected EditText m_editUser = null;
	protected EditText m_editPassword = null;
	protected EditText m_editCode = null;
	protected Button code_btn=null;
	private CountDownTimer count_timer = null;
	/**
	 * Countdown length in seconds; it is multiplied by 1000 for the timer.
	 */
	private int timer_num=60;
	/**
	 * True while the code button is locked by a running countdown.
	 */
	public Boolean in_code=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		try {

			rootView = inflater.inflate(
					ResId.getResId("layout", "xygame_iphone_register_view"), container,
					false);
			this.regClickListener(rootView,
					ResId.getResId("id", "iphone_register_close"));
			this.regClickListener(rootView,
					ResId.getResId("id", "xygame_register_get_code_btn"));
			this.regClickListener(rootView,
					ResId.getResId("id", "button_register"));
			m_editUser = (EditText) rootView.findViewById(ResId.getResId("id",
					"xygame_register_edit_user"));
			m_editPassword = (EditText) rootView.findViewById(ResId.getResId(
					"id", "xygame_register_edit_password"));
			m_editCode= (EditText) rootView.findViewById(ResId.getResId(
					"id", "xygame_register_edit_phone"));
			code_btn=(Button) rootView.findViewById(ResId.getResId(
					"id", "xygame_register_get_code_btn"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			if (id == ResId.getResId("id", "button_register")) {
				onRegister();
			} else if (id == ResId.getResId("id", "iphone_register_close")) {
				this.onReturn();
			} else if (id == ResId.getResId("id", "xygame_register_get_code_btn")) {
				this.onSendCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSendCode() {
		String userName = m_editUser.getText().toString();
		if (YYUtil.checkPhoneName(getActivity(), userName)) {

			// The phone number fills both of the first two parameters. The request goes out as
			// type 6, whose reply httpCallback only logs.
			String url = YYUtil.getSendCodeUrl(getActivity(),
					userName, userName, "register");
			if(ZalviTroManager.isDebug()) {
				YYUtil.getInstance().logs("register code:" + url);
			}

			httpRequest(6, url);
			// The button locks right after sending, without waiting for the reply, so a failed
			// send still waits out the countdown.
			onGetPhoneCode(true);
		}
	}

	public void onGetPhoneCode(Boolean type) {
		in_code=type;
		if(in_code==true) {
			code_btn.setEnabled(false);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_n")));
			codeCountdown();
		}else {
			code_btn.setEnabled(true);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_s")));
		}
	}
	public void codeCountdown() {
		// Cancelling any earlier timer first keeps two countdowns from writing to the button at
		// once.
		this.cancelTimer();
		count_timer = new CountDownTimer(timer_num * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Remaining whole seconds, truncated: with 45,300 ms left the label starts with
				// （45）.
				code_btn.setText("（" + millisUntilFinished / 1000 + "）"
						+ getResources().getString(ResId.getResId("string", "xygame_count_code")));
			}

			@Override
			public void onFinish() {
				code_btn.setText(getResources().getString(ResId.getResId("string", "xygame_get_code")));
				// When the countdown ends, onGetPhoneCode(false) unlocks and restyles the button.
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

	@Override
	public boolean onReturn() {
		this.replaceFragment(ResId.getResId("id", "zalvitro_activity"), new XY_LoginViewFragment());

		return true;
	}

	public void onRegister() {
		String userName = m_editUser.getText().toString();
		String password = m_editPassword.getText().toString();
		String code = m_editCode.getText().toString();

		// Number and password are checked before the code; if any check fails, nothing is sent and
		// no dialog appears.
		if (YYUtil.checkPhoneNameAndPassword(getActivity(), userName, password)) {
			if (YYUtil.checkCode(getActivity(), code)) {
				String url = YYUtil.getRegisterUrl(getActivity(), userName, password,code);
				if(ZalviTroManager.isDebug()) {
					YYUtil.getInstance().logs("register:" + url);
				}
				httpRequest(3, url);
				this.createWaitDialog("注册中...", null);
			}
		}
	}

	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) {
		if(ZalviTroManager.isDebug()) {
			String requestStr = requestType + "";
			if (requestType == 3) {
				requestStr = "register";
			}

			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
			YYUtil.getInstance().logs(strLog);
		}

		// Only the register reply is acted on; a transport failure shows the raw result text.
		if (requestType == 3) {
			if (resultCode != 0) {
				Toast.makeText(getActivity(), "注册失败 " + resultStr,
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				try {
					JSONObject jsonArg = new JSONObject(resultStr);
					int ret = jsonArg.getInt("ret");
					if (0 == ret) {
						// The credentials are re-read from the fields when the reply arrives, not
						// taken from the request that was sent.
						String userName = m_editUser.getText().toString();
						String password = m_editPassword.getText().toString();

						YYUserData.s_curUserName = userName;
						YYUserData.s_curPassword = password;

						YYUtil.getInstance().saveUserData(getActivity(),
								userName, password);

						Toast.makeText(getActivity(), "注册成功!", Toast.LENGTH_SHORT)
								.show();
						YYUserData.s_isRegister = true;

						this.replaceFragment(ResId.getResId("id", "zalvitro_activity"), new XY_LoginViewFragment());
					} else if (1 == ret) {
						Toast.makeText(getActivity(), "帐号已存在",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(),
								"注册失败:" + jsonArg.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return;
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the timer here means no tick or finish callback touches the button or resources
		// after the fragment is destroyed.
		this.cancelTimer();

		super.onDestroy();
	}
}
