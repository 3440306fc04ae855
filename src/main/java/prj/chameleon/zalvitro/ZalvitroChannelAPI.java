/*
 * Bridges the shared channel API to the ZalviTroManager SDK: each override logs, calls through to
 * the SDK, and reports to the IDispatcherCb it was given. init must run first, since it sets up
 * the SDK and registers the logout callback that reports to the inherited accountActionListener
 * field. login turns a successful SDK result into the JSON response built by JsonMaker, while
 * uploadUserData maps game role events onto setUserInfo. The activity lifecycle overrides each run
 * the superclass step before forwarding to the matching SDK call.
 */
package prj.chameleon.zalvitro;

import android.app.Activity;
import android.content.Intent;

import com.ijunhai.sdk.common.util.Log;
import com.zalvitro.sdk.ZalviTroLoginCallback;
import com.zalvitro.sdk.ZalviTroLogoutCallback;
import com.zalvitro.sdk.ZalviTroManager;

import org.json.JSONException;
import org.json.JSONObject;

import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.channelapi.JsonMaker;
import prj.chameleon.channelapi.SingleSDKChannelAPI;
import prj.chameleon.channelapi.UserInfo;

public class ZalvitroChannelAPI extends SingleSDKChannelAPI.SingleSDK{
	@Override
	public void init(final Activity activity, boolean isDebug, IDispatcherCb cb) {
		Log.d("zalvitro init");
		ZalviTroManager.init(activity, false);
		// Success is reported synchronously, right after the SDK init call returns and before the
		// logout callback is registered.
		cb.onFinished(0, null);

		ZalviTroManager.setLogoutCallback(new ZalviTroLogoutCallback() {
			@Override
			public void run() {
				Log.d("zalvitro logout");
				// This is the inherited field, as init takes no listener parameter, so the logout
				// goes to whatever listener that field holds when the SDK fires the callback.
				accountActionListener.onAccountLogout();
			}
		});
	}

	@Override
	public void login(final Activity activity, final IDispatcherCb cb, IAccountActionListener accountActionListener) {

		Log.d("zalvitro login");
		// The superclass sees the listener before the SDK login starts, so its handling is in
		// place when the SDK callback arrives.
		super.login(activity,cb,accountActionListener);
		ZalviTroManager.login(activity, new ZalviTroLoginCallback() {
			@Override
			public void run(int code, String result, Data data) {
				// A failed or cancelled login brings no data; its code is passed on to cb.
				if (code != 0) {
					cb.onFinished(code, null);
					return;
				}
				UserInfo userInfo = new UserInfo();
				userInfo.uid = data.userId;
				userInfo.name = "name";
				userInfo.sessionID = data.sessionId;
				// The uid and session come from the SDK data, while mChannelId is the inherited
				// channel id.
				JSONObject jsonObject = JsonMaker.makeLoginResponse(userInfo.uid, userInfo.name, userInfo.sessionID, mChannelId, false, "");
				cb.onFinished(0,jsonObject);
				Log.d("userInfo = " + userInfo);
			}
		});

	}

	@Override
	public void logout(Activity activity, IDispatcherCb cb) {
		Log.d("zalvitro logout");
         ZalviTroManager.logout(activity);
	}

	@Override
	public void charge(Activity activity, String orderId, String roleId, String roleName, String serverId,
					   String currencyName, String payInfo, int rate, int realPayMoney, boolean allowUserChange, String notifyUrl, IDispatcherCb cb) {
		return;
	}

	@Override
	public void buy(final Activity activity, String orderId, String roleId, String roleName, String serverId, String productName, String productID, String payInfo, int productCount, int realPayMoney, String notifyUrl, IDispatcherCb cb) {
		Log.d("zalvitro buy");
		// Amount is converted from fen to yuan, e.g. 1999 becomes 19.99.
		ZalviTroManager.pay(activity,realPayMoney/100.0,productName,orderId,notifyUrl);
		// cb gets 0 as soon as pay has been called; the payment outcome itself is not passed back
		// through this callback.
		cb.onFinished(0,null);
	}

	@Override
	public void exit(Activity activity,  IDispatcherCb cb) {
		Log.d("zalvitro exit");
		// Reports the fixed code 26 without calling into the SDK.
		cb.onFinished(26,null);
	}

	@Override
	public void uploadUserData(Activity context, JSONObject paramsJson) {
		super.uploadUserData(context,paramsJson);
		try {
			String serverID, gameRoleName = "", gameRoleID;
			// getInt throws JSONException if "action" is missing or not a number, and the catch
			// below only prints it, so nothing reaches the SDK.
			int action = paramsJson.getInt("action");
			if (action != 4) {
				// Every action except 4 needs roleLevel, turned into a string, e.g. 35 becomes
				// "35"; action 4 sends nothing.
				String gameLevel = "" + paramsJson.getInt("roleLevel");
				// Action 1 maps to SDK type 1, action 2 to type 0 and action 3 to type 2; any
				// other action reads roleLevel but sends nothing.
				if (action == 1) {
					serverID = paramsJson.getString("serverID");
					gameRoleID = paramsJson.getString("roleID");
					gameRoleName = paramsJson.getString("roleName");
					ZalviTroManager.setUserInfo(1, serverID, gameRoleID, gameRoleName, gameLevel);
				} else if (action == 2) {
					serverID = paramsJson.getString("serverID");
					gameRoleID = paramsJson.getString("roleID");
					gameRoleName = paramsJson.getString("roleName");
					ZalviTroManager.setUserInfo(0, serverID, gameRoleID, gameRoleName, gameLevel);
				} else if (action == 3) {
					serverID = paramsJson.getString("serverID");
					gameRoleID = paramsJson.getString("roleID");
					gameRoleName = paramsJson.getString("roleName");
					ZalviTroManager.setUserInfo(2, serverID, gameRoleID, gameRoleName, gameLevel);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	//属于activity基类

	/**
	 * 界面恢复事件.
	 *
	 * @param activity 当前界面
	 * @param cb       回调
	 */
	@Override
	public void onResume(Activity activity, IDispatcherCb cb) {
		super.onResume(activity,cb);
		ZalviTroManager.onResume();
	}

	/**
	 * 界面暂停事件.
	 *
	 * @param activity 当前界面
	 */
	@Override
	public void onPause(Activity activity) {
		super.onPause(activity);
		ZalviTroManager.onPause();
	}

	/**
	 * 界面停止事件.
	 *
	 * @param activity 当前界面
	 */
	@Override
	public void onStop(Activity activity) {
		super.onStop(activity);
		ZalviTroManager.onStop();
	}

	/**
	 * 界面再次开始事件.
	 *
	 * @param activity 当前界面
	 */
	@Override
	public void onRestart(Activity activity) {
		super.onRestart(activity);
		ZalviTroManager.onRestart();
	}

	/**
	 * 界面销毁事件.
	 *
	 * @param activity 当前界面
	 */
	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
		ZalviTroManager.onDestroy();
	}

	/**
	 * 可用在SingleActivity模式下,用于接收跳转时传入的Intent
	 *
	 * @param activity 当前界面
	 * @param intent   跳转的intent
	 */
	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		super.onNewIntent(activity,intent);
		ZalviTroManager.onNewIntent(intent);
	}

	/**
	 * Activity结果事件.
	 *
	 * @param activity    当前界面
	 * @param requestCode 请求码
	 * @param resultCode  返回码
	 * @param data        返回内容
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		super.onActivityResult(activity,requestCode,resultCode,data);
		ZalviTroManager.onActivityResult(requestCode,resultCode,data);
	}

}
