package com.zalvitro.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.fragment.WebViewFragment;

/**
 * Hosts WebViewFragment under the tag "flag", the same tag ZalviTroActivity uses. ResId.init must
 * run before getResId can resolve the layout.
 */
public class ZalviTroPayActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ResId.init(getPackageName());
        setContentView(ResId.getResId("layout", "zalvitro_pay_activity"));
        if (savedInstanceState == null) { // 重建时FragmentManager已恢复原来的WebViewFragment
            getFragmentManager().beginTransaction().add(ResId.getResId("id", "zalvitro_pay_activity"), new WebViewFragment(), "flag").commit();
        }
    }
}
