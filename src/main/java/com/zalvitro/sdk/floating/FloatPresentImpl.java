/*
 * Keeps one process-wide holder for a single FloatView. createFloat records the activity, builds
 * the view only if none exists and sets the created flag. removeFloat tears down the view's
 * windows and clears both, so a later createFloat builds a fresh view.
 */
package com.zalvitro.sdk.floating;

import android.app.Activity;

public class FloatPresentImpl{

	private static FloatPresentImpl sFloatPresentImpl = null;
	
	private Activity      mActivity;
	private FloatView     mFloatView;
	private boolean       isCreateFloat = false;
	
	public static synchronized FloatPresentImpl getInstance() {
		if (sFloatPresentImpl == null) {
			sFloatPresentImpl = new FloatPresentImpl();
		}
		return sFloatPresentImpl;
	}
	
	public void createFloat(Activity activity){
		mActivity = activity;
		if(mFloatView == null ) {
			mFloatView = new FloatView(activity);
		}
		
		isCreateFloat = true;
	}
	
	public boolean isCreateFloat(){
		return isCreateFloat;
	}
	
	public void removeFloat(){
		if(mFloatView != null ){
			mFloatView.removeAllWindow();
			mFloatView = null;
			isCreateFloat = false;
		}
	}
	
}
