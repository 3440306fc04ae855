/*
 * Binds a phone number to the current user in two steps. The authcode button validates the number,
 * requests a code as request type 6 and locks the button behind a 60-second countdown. The binding
 * button validates the number and code, then sends request type 4 under a wait dialog.
 * httpCallback acts only on type-4 replies, turning the JSON ret field into a toast. The countdown
 * timer is cancelled before each restart and in onDestroy.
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

public class XY_BindingMobileView extends YYBaseFragment {
	
	protected EditText 		m_editPhone = null;
	protected EditText 		m_editCode = null;
	protected Button    	code_btn = null;
	private CountDownTimer  count_timer = null;
	/**
	 * Countdown length in seconds; codeCountdown multiplies it by 1000 for the timer.
	 */
	private int timer_num = 60;
	
	/**
	 * Mirrors the button state: true while the countdown runs and the button is disabled.
	 */
	public Boolean in_code = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		View rootView = null;
		try{
			
			rootView = inflater.inflate(ResId.getResId("layout", "xygame_binding_phone_view"), container, false);
			regClickListener(rootView, ResId.getResId("id", "button_authcode"));
			regClickListener(rootView, ResId.getResId("id", "button_binding"));
			regClickListener(rootView, ResId.getResId("id", "button_close"));
			
			m_editPhone = (EditText)rootView.findViewById(ResId.getResId("id", "txt_phone"));
			m_editCode = (EditText)rootView.findViewById(ResId.getResId("id", "txt_authcode"));
			code_btn = (Button)rootView.findViewById(ResId.getResId("id", "button_authcode"));
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		try{
			int id=v.getId();
            if(id==ResId.getResId("id", "button_close"))		 onReturn();
            else if(id==ResId.getResId("id", "button_authcode"))  onSendCode();
            else if(id==ResId.getResId("id", "button_binding"))  onReqBindingMobile();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void onSendCode(){
		String phone = m_editPhone.getText().toString();
		// Returns early when the number fails YYUtil's check; the second argument is a fixed
		// string, not user input.
		if(!YYUtil.checkPhoneNameAndPassword(getActivity(), phone, "1234567")) {
			return ;
		}
		String url = YYUtil.getSendCodeUrl(getActivity(), YYUserData.s_curUserName, phone, "bind_phone");
		if(ZalviTroManager.isDebug())
			YYUtil.getInstance().logs("register code:" + url);
		// The reply is not awaited: the countdown starts at once and httpCallback ignores type 6,
		// so the button unlocks only when the timer finishes.
		httpRequest(6, url);
		
		onGetPhoneCode(true);
	}
	
	public void onGetPhoneCode(Boolean type){
		in_code = type;
		if(in_code) {
			code_btn.setEnabled(false);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_n")));
			codeCountdown();
		}
		else {
			code_btn.setEnabled(true);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "xygame_btn_code_s")));
		}
	}
	
	public void codeCountdown(){
		// Cancelling first keeps a single timer alive when a countdown is restarted.
		cancelTimer();
		// 60 * 1000 ms in total with 1000 ms ticks; onTick shows whole seconds left, so about
		// 59999 ms left displays 59.
		count_timer = new CountDownTimer(timer_num  * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				code_btn.setText("（"+ millisUntilFinished / 1000 + "）" + getResources().getString(ResId.getResId("string","xygame_count_code")));
			}
			
			@Override
			public void onFinish() {
				code_btn.setText(getResources().getString(ResId.getResId("string","xygame_get_code")));
				// Re-enables the button and restores its normal background.
				onGetPhoneCode(false);
			}
		}.start();
	}
	
	public void cancelTimer(){
		if(count_timer != null) {
			count_timer.cancel();
			count_timer = null;
		}
	}
	
	@Override
	public boolean onReturn() {
		// Closing finishes the whole activity instead of returning to another fragment.
		getActivity().finish();
		return true;
	}
	
	public void onReqBindingMobile() {
		String phone = m_editPhone.getText().toString();
		String code = m_editCode.getText().toString();
		
		// The number is checked first, then the code; either failure returns before any request is
		// sent or dialog shown.
		if( !YYUtil.checkPhoneNameAndPassword(getActivity(), phone, "1234567") )		 return ;
		if( !YYUtil.checkCode(getActivity(), code) )		 return ;
		String strUrl = YYUtil.getBindingMobile(getActivity(), YYUserData.s_curUserName, phone, code);
		if (ZalviTroManager.isDebug())
			YYUtil.getInstance().logs("find password :" + strUrl);
		httpRequest(4, strUrl);
		createWaitDialog("正在绑定中...",null);
	}
	
	@Override
	public void httpCallback(int requestType,int resultCode, String resultStr) 
	{
		if(ZalviTroManager.isDebug())
		{
			// In debug logs, type 4 is labelled by name and other types by number.
			String requestStr = requestType + "";
			if(requestType == 4) {
				requestStr = "update";
			}
			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr,resultCode,resultStr);
			YYUtil.getInstance().logs(strLog);
		}
		
		// Only binding replies are acted on; code-request replies are at most logged.
		if(requestType == 4) {
			try {
				JSONObject jsonArg = new JSONObject(resultStr);
				
				// ret 0 finishes the activity, -4 means the number is already bound to another
				// account, and any other value shows the server's msg while the screen stays open
				// for a retry.
				int ret = jsonArg.getInt("ret");
				if(ret == 0){		//绑定成功
					Toast.makeText(getActivity(), "绑定成功！", Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}else if(-4 == ret){ //绑定不成功
					Toast.makeText(getActivity(), "手机号已绑定其它帐号，请更换手机号！", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), "操作失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the countdown so no tick or finish touches the button after the fragment is
		// destroyed.
		cancelTimer();
		super.onDestroy();
	}
	
}
