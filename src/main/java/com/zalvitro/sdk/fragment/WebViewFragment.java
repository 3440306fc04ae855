/*
 * Shows a web page inside an SDK fragment. onCreateView inflates the layout, wires the return
 * button and configures the WebView, and onStart loads the static s_loadUrl. Navigation is
 * intercepted: payment-app links leave through an ACTION_VIEW intent, while other links reload in
 * place with a Referer header. onDestroy stops and destroys the WebView.
 */
package com.zalvitro.sdk.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUtil;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends YYBaseFragment {
	
	/**
	 * Shared by every instance; onStart loads whatever value it holds at that moment, so it must
	 * be assigned before the fragment starts.
	 */
	public static String s_loadUrl = "http://www.baidu.com";
	
	protected WebView         m_webView = null;
	
	@SuppressLint("setJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		View rootView = null;
		try{
			
			rootView = inflater.inflate(ResId.getResId("layout", "xygame_web_view"), container, false);
			
			regClickListener(rootView, ResId.getResId("id", "xygame_web_btn_return"));
			
			m_webView = (WebView) rootView.findViewById(ResId.getResId("id", "xygame_webView"));
			
			m_webView.getSettings().setDomStorageEnabled(true);
			m_webView.setWebViewClient(new WebViewClient(){
				  @Override
			      public boolean shouldOverrideUrlLoading(WebView view, String url) {
					  YYUtil.getInstance().logs("weburl == " + url);
					  // payment app schemes are handed to the system, everything else stays in the WebView
					  if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://")) {
						  // If no installed app handles the scheme, the exception is swallowed and
						  // the page stays where it is.
						  try {
							  Intent intent = new Intent();  
							  intent.setAction(Intent.ACTION_VIEW);
							  intent.setData(Uri.parse(url));
							  startActivity(intent);
						  } catch (ActivityNotFoundException e) {
						  }
					  }
			      else {
		            // Other URLs are loaded by hand so the current page can be sent as Referer;
		            // when the view has no current URL yet, the header map stays empty.
		            Map<String, String> extraHeaders = new HashMap<String, String>();
		            if(view.getUrl()!=null)
		                extraHeaders.put("Referer", view.getUrl());
		            view.loadUrl(url , extraHeaders);
			      }
			      // Returning true in both branches marks the navigation as handled, so the
			      // WebView never loads the URL by itself.
			      return true;
				  }
			});
			
			WebSettings webSettings = m_webView.getSettings();
			// Caching is off, so every load goes to the network.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true);
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return rootView;
	}
	
	@Override
	public void onStart() {
		// The static URL is loaded again each time the fragment starts, before the superclass
		// start runs.
		m_webView.loadUrl(s_loadUrl);
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		// Loading is stopped and child views removed before destroy, and the field is nulled so
		// the destroyed view is not reused.
		m_webView.stopLoading();
		m_webView.removeAllViews();
		m_webView.destroy();
		m_webView = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The return button is the only registered click, so any click finishes the hosting
		// activity.
		getActivity().finish();
	}
	
}
