/*
 * Shows a side menu panel with three pages, the user's center, a password change form and a list
 * of past payment orders, and swaps them into one content frame according to the type field. Taps
 * arrive in onClick, which sets type and calls update; update inflates each page once, keeps it in
 * a field and re-adds it on later visits. The password and order pages send HTTP requests tagged 4
 * and 7, and httpCallback routes each reply by that tag to its result handler. Tapping the blank
 * area finishes the host activity, and switching account finishes it and then logs out.
 */
package com.zalvitro.sdk.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.ZalviTroManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XY_MenuView extends YYBaseFragment {
    /**
     * Frame that holds one page at a time; update empties it before adding the page for the
     * current type.
     */
    public FrameLayout menu_content = null;
    public RadioButton button_menu_account = null;
    public ImageView button_menu_return = null;
    public TextView txt_menu_title = null;
    /**
     * Resized to half the screen width in landscape by onCreateView.
     */
    public LinearLayout Layout_menu_content;
    // type=0:我的中心 1:修改密码 2:充值记录
    public int type = 0;
    /**
     * Cached page views, null until their page is first shown; once inflated they are reused, so
     * their listeners and child lookups run only once.
     */
    public View MyCentrtView;
    public View changePassword_content;
    public View PayOrder_content;
    public TextView txt_user_info = null;

    public ListView list_order_info;

    /**
     * Point at EditText views in the password page and stay null until type 1 has been shown, so
     * onChangePassword and ChangePasswordCallback depend on that page having been built.
     */
    protected TextView txt_changePassword_formerPassword = null;// 旧的密码
    protected TextView txt_changePassword_newPassword = null;// 新密码

    /**
     * Rebuilt on each successful order reply and holds only orders whose game_status is "1000",
     * newest first.
     */
    public List<Map<String, Object>> PayOrder_data_list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // All layout and view ids are looked up by name through ResId at runtime rather than
            // through compiled constants.
            view = inflater.inflate(ResId.getResId("layout", "xygame_float_menu_layout_left"), container, false);

            regClickListener(view, ResId.getResId("id", "layou_menu_blank"));
            regClickListener(view, ResId.getResId("id", "button_menu_account"));
            regClickListener(view, ResId.getResId("id", "button_menu_help"));
            regClickListener(view, ResId.getResId("id", "button_menu_return"));
            regClickListener(view, ResId.getResId("id", "button_menu_blank"));
            button_menu_account = (RadioButton)view.findViewById(ResId.getResId("id", "button_menu_account"));
            button_menu_return = (ImageView)view.findViewById(ResId.getResId("id", "button_menu_return"));
            txt_menu_title = (TextView)view.findViewById(ResId.getResId("id", "txt_menu_title"));
            menu_content = (FrameLayout)view.findViewById(ResId.getResId("id", "menu_content"));
            ImageView button_menu_blank = (ImageView)view.findViewById(ResId.getResId("id", "button_menu_blank"));
            Layout_menu_content = (LinearLayout)view.findViewById(ResId.getResId("id", "layou_menu_content"));
            // 动态适配
            WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            // 如果宽度是高度的1.3倍则认为是横向
            if(wm.getDefaultDisplay().getWidth() > wm.getDefaultDisplay().getHeight() * 1.3) {
                // In landscape the blank button is hidden, leaving the resized content beside the
                // remaining blank area.
                button_menu_blank.setVisibility(View.GONE);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        wm.getDefaultDisplay().getWidth() / 2, wm.getDefaultDisplay().getHeight());
                Layout_menu_content.setLayoutParams(param);
            }

            // Clicking the account button here builds the first page through the same onClick path
            // a tap takes, setting type 0 before update runs.
            button_menu_account.performClick();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void update() {
        // 初始化一些信息
        menu_content.removeAllViews();
        // The return button shows on the inner pages; only the type 0 branch hides it again.
        button_menu_return.setVisibility(View.VISIBLE);
        if(type == 0) {
            if(MyCentrtView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                MyCentrtView = inflater.inflate(ResId.getResId("layout", "xygame_my_center_view"), null);
                // 注册监听
                regClickListener(MyCentrtView, ResId.getResId("id", "button_modifypwd"));
                regClickListener(MyCentrtView, ResId.getResId("id", "button_bind_mobile"));
                regClickListener(MyCentrtView, ResId.getResId("id", "button_pay_record"));
                regClickListener(MyCentrtView, ResId.getResId("id", "button_switch_account"));

                txt_user_info = (TextView)MyCentrtView.findViewById(ResId.getResId("id", "txt_user_info"));

                // Checked only when the center page is first inflated, so the bind button's
                // visibility is not revisited while the cached view is reused.
                if(YYUserData.s_isBindPhone) {
                    // 已绑定则不显示绑定按钮
                    RelativeLayout button_bind_mobile = (RelativeLayout)MyCentrtView.findViewById(ResId.getResId("id", "button_bind_mobile"));
                    button_bind_mobile.setVisibility(View.GONE);
                }
            }
            // 隐藏回退键
            button_menu_return.setVisibility(View.GONE);
            // The user name is set on every visit, not only at inflation, so it follows later
            // changes to s_curUserName.
            txt_user_info.setText(YYUserData.s_curUserName);
            txt_menu_title.setText("个人中心");
            menu_content.addView(MyCentrtView);
        } else if(type == 1) {
            if(changePassword_content == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                changePassword_content = inflater.inflate(ResId.getResId("layout", "xygame_fragment_change_password_view"), null);
                // 注册监听
                regClickListener(changePassword_content, ResId.getResId("id", "button_change_password"));
                // 隐藏账号输入框
                RelativeLayout layout_changePassword_account = (RelativeLayout)changePassword_content.findViewById(ResId.getResId("id", "layout_changePassword_account"));
                // The account row is hidden because the account name comes from
                // YYUserData.s_curUserName in onChangePassword.
                layout_changePassword_account.setVisibility(View.GONE);

                txt_changePassword_formerPassword = (EditText)changePassword_content.findViewById(ResId.getResId("id", "txt_changePassword_formerPassword"));
                txt_changePassword_newPassword = (EditText)changePassword_content.findViewById(ResId.getResId("id", "txt_changePassword_newPassword"));
            }

            txt_menu_title.setText("修改密码");
            menu_content.addView(changePassword_content);
        } else if(type == 2) {
            if(PayOrder_content == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                PayOrder_content = inflater.inflate(ResId.getResId("layout", "xygame_recharge_record_view"), null);
                list_order_info = (ListView)PayOrder_content.findViewById(ResId.getResId("id", "list_order_info"));

                // Orders are requested only when this page is first built; returning to it later
                // shows the earlier list without a new request.
                onGetPayOrder();
            }
            txt_menu_title.setText("充值记录");
            menu_content.addView(PayOrder_content);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are compared in an if chain because the ResId lookups are not compile-time constants
        // and cannot serve as switch labels.
        int id = v.getId();
        if(id == ResId.getResId("id", "button_menu_account")) {
            this.type = 0;
            update();
        } else if(id == ResId.getResId("id", "button_menu_help")) {

        } else if(id == ResId.getResId("id", "button_modifypwd")) {
            this.type = 1;
            update();
        } else if(id == ResId.getResId("id", "button_change_password")) {
            onChangePassword();
        } else if(id == ResId.getResId("id", "button_bind_mobile")) {
            replaceFragment(ResId.getResId("id", "zalvitro_activity"), new XY_BindingMobileView());
        } else if(id == ResId.getResId("id", "button_pay_record")) {
            this.type = 2;
            update();
        }
        // 切换账号
        else if(id == ResId.getResId("id", "button_switch_account")) {
            // The activity is finished first, then logout is given that same activity.
            getActivity().finish();
            ZalviTroManager.logout(getActivity());
        } else if(id == ResId.getResId("id", "button_menu_return")) {
            // From either inner page the return button goes back to the center page; any other
            // type is left unchanged before update redraws it.
            if(this.type == 1 || this.type == 2)
                this.type = 0;
            update();
        } else if(id == ResId.getResId("id", "layou_menu_blank")
                || id == ResId.getResId("id", "button_menu_blank")) {
            getActivity().finish();
        }
    }

    /**
     * 执行修改密码
     */
    public void onChangePassword() {
        String name = YYUserData.s_curUserName;
        String formerPassword = txt_changePassword_formerPassword.getText().toString();
        String newPassword = txt_changePassword_newPassword.getText().toString();

        // Equal passwords stop here before any validation or request, so entering "abc123" in both
        // fields only shows a toast.
        if(formerPassword.equals(newPassword)) {
            Toast.makeText(getActivity(), "新密码不能和旧密码相同！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each YYUtil check returns false to abort, and no request is sent in that case.
        if(!YYUtil.checkNameAndPassword(getActivity(), name, formerPassword))
            return;
        if(!YYUtil.checkPassword(getActivity(), newPassword))
            return;

        String url = YYUtil.getModifyUrl(getActivity(), name, formerPassword, newPassword, "");
        if(ZalviTroManager.isDebug())
            YYUtil.getInstance().logs("modify password");
        // Tag 4 is what httpCallback uses to send the reply to ChangePasswordCallback.
        httpRequest(4, url);

        // The wait dialog is opened right after the request is issued.
        createWaitDialog("修改密码中...", null);
    }

    /**
     * 获取充值订单
     */
    public void onGetPayOrder() {
        String url = YYUtil.getPayOrderUrl(getActivity());
        if(ZalviTroManager.isDebug())
            YYUtil.getInstance().logs("Get Pay Order :" + url);
        // Tag 7 routes the reply to GetPayOrderCallback.
        httpRequest(7, url);

        createWaitDialog("正在获取订单中...", null);
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        // Debug logging names tag 4 in words and shows any other tag as its number.
        if(ZalviTroManager.isDebug()) {
            String request = "" + requestType;
            if(requestType == 4)
                request = "change password";

            String formatStr = "requestType:%s, resultCode:%d, resultStr:%s";
            String strLog = String.format(formatStr, request, resultCode, resultStr);

            YYUtil.getInstance().logs(strLog);
        }
        // Only tags 4 and 7 are handled; replies with any other tag are ignored here.
        if(requestType == 4) {
            ChangePasswordCallback(resultCode, resultStr);
        } else if(requestType == 7) {
            GetPayOrderCallback(resultCode, resultStr);
        }
    }

    /**
     * 修改密码返回结果
     */
    public void ChangePasswordCallback(int resultCode, String resultStr) {
        // A non-zero resultCode shows the raw result string in a toast without parsing it.
        if(resultCode != 0) {
            Toast.makeText(getActivity(), "修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                // A ret of 0 means success, -1 and -2 get fixed messages, and any other value
                // shows the server's msg field.
                int ret = jsonArg.getInt("ret");
                if(ret == 0) {
                    // 修改密码成功
                    String name = YYUserData.s_curUserName;
                    // The new password is read from the field when the reply arrives, not kept
                    // from when the request was sent.
                    String password = txt_changePassword_newPassword.getText().toString();
                    YYUserData.s_curUserName = name;
                    YYUserData.s_curPassword = password;
                    // The stored credentials are updated only after the server confirms the
                    // change.
                    YYUtil.getInstance().saveUserData(getActivity(), name, password);

                    Toast.makeText(getActivity(), "修改密码成功！", Toast.LENGTH_SHORT).show();
                } else if(-1 == ret) {
                    Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
                } else if(-2 == ret) {
                    Toast.makeText(getActivity(), "原密码错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "修改密码失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch(JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "修改密码失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取订单返回结果
     */
    public void GetPayOrderCallback(int resultCode, String resultStr) {
        // A transport failure shows the raw result string, and the order page keeps whatever it
        // showed before.
        if(resultCode != 0) {
            Toast.makeText(getActivity(), "获取订单失败 " + resultStr, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret = jsonArg.getInt("ret");
                if(ret == 0) { // 成功
                    JSONArray data = jsonArg.getJSONArray("data");
                    int lenth = data.length();
                    JSONObject data_info;
                    // 订单数据处理
                    PayOrder_data_list = new ArrayList<Map<String, Object>>();
                    if(lenth > 0) {
                        // 排序
                        for(int i = 0; i < lenth; i++) {
                            // 找出最新的时间
                            int index = 0;
                            // Each pass starts from the first remaining entry as the current
                            // newest.
                            data_info = data.getJSONObject(index);
                            // The inner bound reads data.length() each time, which shrinks after
                            // each removal; the strict comparison keeps the earlier index on equal
                            // times.
                            for(int j = 0; j < data.length(); j++) {
                                if(YYUtil.dateToTimestamp(data_info.getString("open_time")) < YYUtil
                                        .dateToTimestamp(data.getJSONObject(j).getString("open_time"))) {
                                    data_info = data.getJSONObject(j);
                                    index = j;
                                }
                            }
                            // 删除最新的数据
                            if(Build.VERSION.SDK_INT >= 19) {
                                data.remove(index);
                            } else {
                                try {
                                    YYUtil.JSONArray_remove(index, data);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("order_id", data_info.getString("order_id"));
                            // The money string is parsed as a float and a currency label is added,
                            // so "12.50" is shown as "12.5" followed by the label.
                            map.put("money", Float.parseFloat(data_info.getString("money")) + "元");
                            map.put("time", data_info.getString("open_time"));
                            // 支付宝
                            if(data_info.getString("bank_type").equals("1") || data_info.getString("bank_type").equals("5")) {
                                map.put("type", "支付宝");
                            } else if(data_info.getString("bank_type").equals("2") || data_info.getString("bank_type").equals("10")
                                    || data_info.getString("bank_type").equals("11")) {
                                // 微信
                                map.put("type", "微信");
                            } else if(data_info.getString("bank_type").equals("3") || data_info.getString("bank_type").equals("20")
                                    || data_info.getString("bank_type").equals("21")) {
                                // 银联
                                map.put("type", "银联");
                            } else if(data_info.getString("bank_type").equals("40")) {
                                map.put("type", "爱贝支付");
                            } else if(data_info.getString("bank_type").equals("30")) {
                                map.put("type", "苹果支付");
                            }else
                                map.put("type", data_info.getString("bank_type"));

                            // Only entries with game_status "1000" are added, labelled as
                            // successful; the rest are removed from data but not shown.
                            if(data_info.getString("game_status").equals("1000")) {
                                map.put("status", "成功");
                                PayOrder_data_list.add(map);
                            }
                        }
                    }
                    // With no kept orders the empty-state text is shown, otherwise the header row
                    // and the list adapter.
                    if(PayOrder_data_list.size() == 0) {
                        TextView order_null = (TextView)PayOrder_content.findViewById(ResId.getResId("id", "order_null"));
                        order_null.setVisibility(View.VISIBLE);
                    } else {
                        LinearLayout order_info_title = (LinearLayout)PayOrder_content.findViewById(ResId.getResId("id", "order_info_title"));
                        order_info_title.setVisibility(View.VISIBLE);

                        // The key array and id array line up by position, so each map value fills
                        // the matching view in the item layout.
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), PayOrder_data_list, ResId.getResId(
                                "layout", "xygame_recharge_record_item"), new String[] { "order_id", "money", "time", "type",
                                "status" },
                                new int[] { ResId.getResId("id", "order_id"), ResId.getResId("id", "order_money"),
                                        ResId.getResId("id", "order_time"), ResId.getResId("id", "order_type"),
                                        ResId.getResId("id", "order_status") });

                        list_order_info.setAdapter(adapter);
                    }
                } else {
                    Toast.makeText(getActivity(), "获取失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch(JSONException e) {
                // A JSON error here is only printed, with no toast, so the page stays without a
                // header, empty message or adapter.
                e.printStackTrace();
            }

        }
    }
}
