/*
 * Shows one of three screens picked by YYUtil.s_acitvityType, which ZalviTroManager.login and pay
 * set just before starting this activity. The chosen fragment always goes into the same container
 * under the tag "flag", so the back-key handler can find it again and give it the first chance to
 * handle the key. onActivityResult turns one result code into a toast and, on one response code,
 * closes the screen.
 */
package com.zalvitro.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.fragment.XY_LoginViewFragment;
import com.zalvitro.sdk.fragment.XY_MenuView;
import com.zalvitro.sdk.fragment.XY_PayViewFragment;
import com.zalvitro.sdk.fragment.YYBaseFragment;

public class ZalviTroActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and id values are looked up by name, so ResId needs the package name before the
        // first getResId call.
        ResId.init(getPackageName());
        setContentView(ResId.getResId("layout", "zalvitro_activity"));

        // Returning here also skips reading s_acitvityType, which may have changed since the
        // screen was first shown.
        if (savedInstanceState != null) {
            return; // 重建时FragmentManager已恢复原来的界面
        }
        // If the type matches none of the three constants, no fragment is added and the container
        // stays empty.
        if(ZalviTroManager.ACTIVITY_TYPE_LOGIN == YYUtil.s_acitvityType){
            getFragmentManager().beginTransaction().add(ResId.getResId("id", "zalvitro_activity"), new XY_LoginViewFragment(), "flag").commit();
        }
        else if(ZalviTroManager.ACTIVITY_TYPE_PAY == YYUtil.s_acitvityType){
            getFragmentManager().beginTransaction().add(ResId.getResId("id", "zalvitro_activity"), new XY_PayViewFragment(), "flag").commit();
        }
        else if(ZalviTroManager.ACTIVITY_TYPE_FLOAT == YYUtil.s_acitvityType) {
            getFragmentManager().beginTransaction().add(ResId.getResId("id", "zalvitro_activity"), new XY_MenuView(), "flag").commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the fragment's onReturn returns true, the key is consumed and the activity stays;
        // otherwise default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Fragment fragment = this.getFragmentManager().findFragmentByTag("flag");
            if(null != fragment && fragment instanceof YYBaseFragment) {
                YYBaseFragment yyfragment = (YYBaseFragment) fragment;
                if(yyfragment.onReturn()){
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 4128 is handled; a null or empty "respCode" extra is ignored.
        if (resultCode==4128){
            // 支付结果通知
            String respCode = data.getExtras().getString("respCode");
            String respMessage = data.getExtras().getString("respMessage");
            if (!TextUtils.isEmpty(respCode)){
                // "01" shows a toast and finishes the activity, "00" only shows a toast and keeps
                // it open, "-1" appends respMessage to its toast, and any other code does nothing.
                if("01".equals(respCode)){
                    Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else if ("00".equals(respCode)){
                    Toast.makeText(getApplicationContext(), "处理中...", Toast.LENGTH_SHORT).show();
                } else if("-1".equals(respCode)){
                    Toast.makeText(getApplicationContext(), "支付失败"+respMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
