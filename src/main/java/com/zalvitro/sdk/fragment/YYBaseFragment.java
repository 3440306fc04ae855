package com.zalvitro.sdk.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYHttpHandler;
import com.zalvitro.sdk.Util.YYUtil;

/**
 * 我方SDK所有界面基类，封装常用功能
 */
public class YYBaseFragment extends Fragment implements View.OnClickListener {

	protected Dialog m_waitDialog = null; //等待窗口Dialog
	protected TextView m_waitDescText = null; //等待窗口描述文字
	protected boolean m_isAutoCloseWait = true; //是否自动关闭等待窗口
	protected YYUtil.HttpCallback m_httpCallback = null; //http请求回调

	@Override
	public void onDestroy() {
		// Closes the wait dialog first; the pending request is then disconnected so no callback
		// reaches a destroyed fragment.
		clearWaitDialog();
		if (m_httpCallback != null) {
			YYHttpHandler.disconnect(m_httpCallback); //断开http连接
			m_httpCallback = null;
		}
		super.onDestroy();
	}

	/**
	 * 创建一个Fragment事务
	 * @return Fragment事务
	 */
	public FragmentTransaction beginTransaction() {
		// Requires the fragment to be attached; getActivity() is null after detach and this would
		// throw.
		return getActivity().getFragmentManager().beginTransaction();
	}

	/**
	 * 替换Fragment
	 * @param layoutId  容器layout的id
	 * @param fragment  需要显示的fragment
	 */
	public void replaceFragment(int layoutId, Fragment fragment) {
		// Every fragment is added under the same tag, so a tag lookup finds only the latest
		// replacement.
		beginTransaction().replace(layoutId, fragment, "flag").commit();
	}

	/**
	 * 给指定的控件id注册Click监听事件
	 * @param fragmentView Fragmnet总View对象
	 * @param id           Fragmnet总View对象里的子View id
	 */
	public void regClickListener(View fragmentView, int id) {
		View v = fragmentView.findViewById(id);
		// Throws if id is not a child of fragmentView, since findViewById returns null.
		v.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {}

	/**
	 * Fragmnet界面的返回按钮处理
	 * @return boolean true-本界面消化了返回处理 false-本界面子类没有消化本界面返回处理
	 */
	public boolean onReturn() {
		return false;
	}
	
	/**
	 * 进行http get请求获取接口
	 * @param requestType 请求类型
	 * @param strUrl      访问url（全url，带?号和参数）
	 */
	public void httpRequest(final int requestType, String strUrl) {
		// Only one request is tracked per fragment; starting a new one drops the previous callback
		// so its result is never delivered.
		if (m_httpCallback != null) {
			YYHttpHandler.disconnect(m_httpCallback); //断开上次的http连接
		}
		//创建请求回调
		m_httpCallback = new YYUtil.HttpCallback() {
			@Override
			public void httpCallback(int type, int code, String result) {
				// Cleared before the subclass callback runs so a new httpRequest made from inside
				// httpCallback is not disconnected, and so onDestroy does not disconnect a
				// finished request.
				m_httpCallback = null;
				try {
					if (m_isAutoCloseWait == true) {
						clearWaitDialog(); //关闭等待窗口
					}
					// Any exception from the subclass handler is caught and only printed, so a
					// failing handler never reaches the HTTP layer.
					YYBaseFragment.this.httpCallback(type, code, result); //调用子类的回调函数
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		YYUtil.httpGet(requestType, strUrl, m_httpCallback);  //进行http请求
	}

	/**
	 * 给子类去实现的的http请求回调
	 * @param type   请求类型
	 * @param code   请求返回结果码
	 * @param result http返回的数据
	 */
	public void httpCallback(int type, int code, String result) {}

	/**
	 * 创建一个等待窗口
	 * @param desc      等待窗口上显示的文字描述
	 * @param cancelBtn 等待窗口取消按钮,null--不显示取消按钮 ""---取消按钮显示默认值 else---取消按钮显示指定值
     *
     */
	public void createWaitDialog(String desc, String cancelBtn) {
		// Replaces any open wait dialog, so at most one is shown and m_waitDescText always belongs
		// to the current one.
		clearWaitDialog();
		m_waitDialog = new Dialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(ResId.getResId("layout", "xygame_wait_view"), null);
		m_waitDescText = (TextView)v.findViewById(ResId.getResId("id", "wait_text")); //更新显示的描述文字
		if (desc == null || desc.equals("")) {
			m_waitDescText.setText("");
		} else {
			m_waitDescText.setText(desc);
		}
		Button btnCancel = (Button)v.findViewById(ResId.getResId("id", "wait_btn_cancel"));
		ProgressBar loadProgress = (ProgressBar)v.findViewById(ResId.getResId("id", "wait_load_progress"));
		if (cancelBtn == null) {
			btnCancel.setVisibility(View.GONE); //不显示取消按钮
			loadProgress.setVisibility(View.VISIBLE); //显示loading
		} else {
			btnCancel.setVisibility(View.VISIBLE); //显示取消按钮
			loadProgress.setVisibility(View.GONE); //不显示loading
			if (cancelBtn.equals("") == false) {
				btnCancel.setText(cancelBtn);
			} else {
				btnCancel.setText(ResId.getResId("string", "xygame_wait_btn_text"));
			}
			//注册点击事件
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clearWaitDialog();  //关闭窗口
					// The wait dialog is already closed before the subclass is asked; returning
					// false also cancels the pending request, so its httpCallback never fires.
					if (YYBaseFragment.this.onClickWaitDialog(v) == false) {
						//Fragment默认处理取消请求
						if (m_httpCallback != null) {
							YYHttpHandler.disconnect(m_httpCallback);
							m_httpCallback = null;
						}

					}
				}
				
			});
		}
		m_waitDialog.setContentView(v);
		// With cancelBtn null there is no way to close the dialog from the UI; it stays until
		// clearWaitDialog runs, normally when the request completes and m_isAutoCloseWait is true.
		m_waitDialog.setCancelable(false); // 防止按返回键退出或这其他方式取消窗口
		m_waitDialog.show();
	}
	
	/** 清除等待窗口*/
	public void clearWaitDialog() {
		if (m_waitDialog != null) {
			m_waitDescText = null;
			m_waitDialog.dismiss();
			m_waitDialog = null;
		}
	}
	
	/**
	 * 响应等待窗口事件
	 * @param v 按下的按钮对象
	 * @return  true-消化此等待窗口事件 false-此等待窗口事件Fragment没有消化，使用默认行为
	 */
	public boolean onClickWaitDialog(View v) {
		return false;
	}

}
