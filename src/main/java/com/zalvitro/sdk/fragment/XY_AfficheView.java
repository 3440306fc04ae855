/*
 * Displays a notice whose title and body come from static fields in YYUserData. Closing it, or
 * finding either text empty, hands the zalvitro_activity container over to XY_BindingViewFragment
 * through onReturn.
 */
package com.zalvitro.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUserData;

public class XY_AfficheView extends YYBaseFragment{
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View rootView = null;
		try{
			
			rootView = inflater.inflate(ResId.getResId("layout", "xygame_affiche_view"), container, false);
			regClickListener(rootView, ResId.getResId("id", "button_close"));
			TextView affiche_title = (TextView)rootView.findViewById(ResId.getResId("id", "txt_affiche_title"));
			TextView affiche_content = (TextView)rootView.findViewById(ResId.getResId("id", "txt_affiche_content"));
			 
			// An empty title or body moves straight to the binding screen, yet the texts are still
			// set on this view afterwards; a null field would throw here and be caught below.
			if (YYUserData.s_affiche_title.equals("") || YYUserData.s_affiche_content.equals("")) {
				onReturn();
			}
			affiche_title.setText(YYUserData.s_affiche_title);
			affiche_content.setText(YYUserData.s_affiche_content);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			// Only the close button is registered, but the id is still checked before returning.
			if(id == ResId.getResId("id", "button_close"))  			 onReturn();
		}catch(Exception e ){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onReturn() {
		// Closing or returning replaces this notice with the binding fragment in the
		// zalvitro_activity container.
		replaceFragment(ResId.getResId("id", "zalvitro_activity"), new XY_BindingViewFragment());
		return true;
	}
	
}
