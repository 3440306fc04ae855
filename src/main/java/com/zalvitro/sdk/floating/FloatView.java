/*
 * Adds an image button to the given activity's window as a non-focusable application window at the
 * top left. A click sets YYUtil.s_acitvityType to the float type and then starts ZalviTroActivity,
 * so the screen opens with that type set. removeAllWindow takes the button back out through the
 * same window manager it was added with.
 */
package com.zalvitro.sdk.floating;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.ZalviTroActivity;
import com.zalvitro.sdk.ZalviTroManager;

/**
 * 游戏窗口上的悬浮按钮，点击打开用户中心
 */
public class FloatView implements View.OnClickListener {

	private Activity      mActivity;
	private WindowManager mWindowManager;
	private ImageView     mFloatButton;

	public FloatView(Activity activity) {
		mActivity = activity;
		// ResId.init is called with the package name before any drawable id is looked up.
		ResId.init(activity.getPackageName());
		mWindowManager = activity.getWindowManager();

		mFloatButton = new ImageView(activity);
		mFloatButton.setImageResource(ResId.getResId("drawable", "xygame_float_icon"));
		mFloatButton.setOnClickListener(this);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowManager.addView(mFloatButton, params);
	}

	@Override
	public void onClick(View v) {
		// Must be set before startActivity, since the started screen is opened with this type
		// already in place.
		YYUtil.s_acitvityType = ZalviTroManager.ACTIVITY_TYPE_FLOAT;
		mActivity.startActivity(new Intent(mActivity.getBaseContext(), ZalviTroActivity.class));
	}

	public void removeAllWindow() {
		mWindowManager.removeView(mFloatButton);
	}
}
