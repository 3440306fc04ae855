/*
 * Shows a tabbed account panel with four pages (login, register, change password, customer
 * service), and update() swaps the chosen page into one container according to type. onCreateView
 * builds the shell, opens the login tab and loads the first saved account into the shared
 * YYUserData statics. If that account is flagged as logged in, it starts a three-tick auto-login
 * countdown. Button handlers send requests tagged 1 (login), 2 (register) or 4 (change password),
 * and httpCallback routes each result by its tag to a callback that reads the JSON "ret" code,
 * updates the statics and saved accounts, and reports the outcome in toasts. A successful
 * registration saves the account, saves a screenshot of the window and then logs in; a successful
 * login opens XY_AfficheView and passes the session data to ZalviTroManager.loginCallback.
 */
package com.zalvitro.sdk.fragment;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.ZalviTroLoginCallback;
import com.zalvitro.sdk.ZalviTroManager;
import com.zalvitro.sdk.adapter.YYLoginUserAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks from every page through a single onClick, and implements OnItemClickListener for
 * the saved-account drop-down built in onClickArrow.
 */
public class XY_LoginViewFragment extends YYBaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * Holds the live instance from onCreateView until onDestroy, so other code can reach the
     * fragment statically; it is null outside that window.
     */
    public static XY_LoginViewFragment s_loginFragment      = null;

    View                               LoginView            = null;
    protected FrameLayout              login_menu_content   = null;
    protected RadioButton              button_changePassword= null;
    protected RadioButton              button_register      = null;
    protected RadioButton              button_login         = null;
    protected RadioButton              button_service       = null;
    /**
     * Selects the visible page: 0 login, 1 register, 2 change password, 3 service. update() adds
     * nothing to the container for any other value.
     */
    public int  type                                        = 0;


    //登录界面
    public View login_content   = null;
    /**
     * Stays null until update() first runs with type 0. onCreateView depends on the earlier
     * button_login.performClick() to create it before writing the saved account into it.
     */
    protected EditText txt_login_account        = null;
    protected EditText txt_login_password       = null;
    protected ImageView ImageView_login_password_state  = null;
    /**
     * Tracks whether the login password is shown as plain text; each click on
     * layout_login_password flips it.
     */
    protected boolean m_isPasswordShow  = false;
    /**
     * Holds the open account drop-down. onItemClick acts only while this is non-null, then
     * dismisses it and clears it.
     */
    protected PopupWindow  m_popWindow  = null;

    //注册界面
    public View  register_content   = null;
    protected EditText txt_register_account     = null;
    protected EditText txt_register_password    = null;
    /**
     * True when the account and password are generated, false when the user's typed values are
     * sent. regCallback retries a name clash only in the true case.
     */
    boolean is_auto_register                    = true;
    /**
     * Counts generated-register attempts since the auto-register button was last pressed; it sets
     * the name length and the retry cap of 10.
     */
    protected int      m_autoRegisterTimes      = 0;
    /**
     * Keeps the name and password of the pending register request so regCallback can save and
     * display the exact values that were sent.
     */
    protected String   m_autoRegUser            = "";
    protected String   m_autoRegPassword        = "";

    //修改密码界面
    public View  changePassword_content                 = null;
    protected TextView txt_changePassword_account       = null;
    protected TextView txt_changePassword_formerPassword= null;
    protected TextView txt_changePassword_newPassword   = null;

    //客服界面
    public View service_content  = null;
    protected TextView  text_serviceQQ                  = null;
    protected TextView  text_service_phone              = null;
    protected TextView  text_service_mailbox            = null;

    protected View       view_binding_hint              = null;
    protected Dialog     m_BindingDialog                = null;

    private CountDownTimer count_timer  = null;
    private int timer_num               = 60;

    /**
     * Non-null only while an auto-login countdown is running; the tick Runnable treats null as
     * cancelled.
     */
    protected Timer m_autoLoginTimer        = null;
    /**
     * Counts countdown ticks; the login fires on the third one.
     */
    protected int   m_autoLoginTimerTimes   = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Published before any other step so the static reference is set even if inflation below
        // throws.
        s_loginFragment = this;
        LoginView = null;
        try
        {
            LoginView = inflater.inflate(ResId.getResId("layout","xygame_login_fragment"),container,false);

            // Each tab button is routed to onClick; the RadioButtons are looked up again below to
            // keep typed references.
            regClickListener(LoginView, ResId.getResId("id","button_changePassword"));
            regClickListener(LoginView, ResId.getResId("id","button_register"));
            regClickListener(LoginView, ResId.getResId("id","button_login"));
            regClickListener(LoginView, ResId.getResId("id","button_service"));
            login_menu_content  = (FrameLayout)LoginView.findViewById(ResId.getResId("id","login_menu_content"));
            button_login        = (RadioButton) LoginView.findViewById(ResId.getResId("id","button_login"));
            button_register     = (RadioButton) LoginView.findViewById(ResId.getResId("id","button_register"));
            button_changePassword = (RadioButton) LoginView.findViewById(ResId.getResId("id","button_changePassword"));
            button_service      = (RadioButton) LoginView.findViewById(ResId.getResId("id","button_service"));
            ImageView login_logo      =(ImageView)LoginView.findViewById(ResId.getResId("id","login_logo"));
            // Shows or hides the logo from a global flag, so every instance of the panel follows
            // the same setting.
            if( YYUserData.s_isShowLogo  )
            {
                login_logo.setVisibility(View.VISIBLE);
            }
            else
            {
                login_logo.setVisibility(View.GONE);
            }

            // Runs onClick synchronously with type 0, which inflates the login page and assigns
            // txt_login_account and txt_login_password; the setText calls below would fail on null
            // without this step.
            button_login.performClick();

            // An empty in-memory name means nothing is loaded yet in this process, so the first
            // saved account is used, including its auto-login flag.
            if( YYUserData.s_curUserName.equals("") )
            {
                List<YYUserData> list =  YYUtil.getInstance().getUserDataList(getActivity());
                if( list.size() > 0 )
                {
                    YYUserData user = list.get(0);
                    YYUserData.s_curUserName    = user.userName;
                    YYUserData.s_curPassword    = user.GetSrcPassword();
                    YYUserData.s_isLogin        = user.isLogin;
                }
                else
                {
                    // With no saved accounts the register tab opens instead. The login page
                    // already exists from the earlier click, so the setText calls below still
                    // succeed.
                    button_register.performClick();
                }
            }

            txt_login_account.setText(YYUserData.s_curUserName);
            txt_login_password.setText(YYUserData.s_curPassword);
            // Starts the countdown only when the loaded account is flagged as logged in;
            // onClickWaitDialog clears this flag when the user cancels.
            if( YYUserData.s_isLogin )
            {
                onAutoLogin();
            }
        }
        catch (Exception e)
        {
            // Any failure during setup is printed and swallowed; the method then returns whatever
            // LoginView holds, which is null if inflation itself failed.
            e.printStackTrace();
        }

        return LoginView;
    }

    @Override
    public void onDestroy()
    {
        // Stops the countdown first, so a tick still queued for the main thread finds the timer
        // null and does not call onLogin on a destroyed fragment.
        cancelAutoLoginTimer();
        clearBindingDialog();
        s_loginFragment = null;
        m_BindingDialog = null;
        super.onDestroy();
    }

    /**
     * Cancels any running countdown so two timers never run at once. The wait dialog then shows
     * while ticks fire every 700 ms. Trace: at 700 ms the count is 1 and the text reads "2秒后自动登录",
     * at 1400 ms it is 2 and reads "1", and at 2100 ms it reaches 3, so the timer stops, the
     * dialog closes and onLogin runs.
     */
    public void onAutoLogin()
    {
        cancelAutoLoginTimer();

        createWaitDialog("3秒后自动登录","取消");
        m_autoLoginTimerTimes = 0;
        m_autoLoginTimer = new Timer();
        m_autoLoginTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                // TimerTask.run executes on the Timer's own thread, so the counter and view
                // updates are handed to YYUtil.runMainThread instead of being done here.
                YYUtil.runMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_autoLoginTimer == null) {
                            return; //已取消，排队中的计时不再执行
                        }
                        m_autoLoginTimerTimes++;
                        if(m_autoLoginTimerTimes >= 3)
                        {
                            // Cancelled before onLogin so no further tick can trigger a second
                            // login request.
                            cancelAutoLoginTimer();
                            clearWaitDialog();
                            onLogin();
                        }
                        else if (m_waitDescText != null)
                        {
                            m_waitDescText.setText((3-m_autoLoginTimerTimes) + "秒后自动登录");
                        }
                    }
                });

            }
        }, 700, 700);
    }

    /**
     * Safe to call repeatedly. Setting the field to null is what makes already-queued ticks do
     * nothing, because Timer.cancel does not recall Runnables already posted.
     */
    public void cancelAutoLoginTimer()
    {
        if( m_autoLoginTimer != null )
        {
            m_autoLoginTimer.cancel();
            m_autoLoginTimer = null;
        }
    }

    /**
     * Dismisses and drops the dialog; calling it when none is open does nothing.
     */
    public void clearBindingDialog()
    {
        if( m_BindingDialog  != null )
        {
            m_BindingDialog.dismiss();
            m_BindingDialog = null;
        }
    }

    /**
     * Returns true only when a countdown was running and got cancelled. Clearing s_isLogin also
     * stops onCreateView from restarting the countdown while the in-memory account stays loaded.
     */
    @Override
    public boolean onClickWaitDialog(View view)
    {
        boolean ret = false;
        if( m_autoLoginTimer != null )
        {
            cancelAutoLoginTimer();
            YYUserData.s_isLogin = false;
            ret = true;
        }
        return ret;
    }

    /**
     * Keeps the shared static and the login field in step; it needs the login page to be inflated
     * already.
     */
    public void setUserName(String name)
    {
        YYUserData.s_curUserName = name;
        txt_login_account.setText(name);
    }

    public void setPassword(String password)
    {
        YYUserData.s_curPassword = password;
        txt_login_password.setText(password);
    }

    /**
     * Empties the container first so exactly one page is shown. Each page is inflated once and
     * cached in its field, so text typed on a page survives switching tabs, and the EditText
     * fields are bound only on that first inflation.
     */
    public void update()
    {
        login_menu_content.removeAllViews();
        if( type == 0 )
        {
            //登录
           if(login_content == null)
           {
               // Inflated with a null parent, because the page is attached by addView below and
               // may be detached and re-added on later tab switches.
               LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               login_content = inflater.inflate(ResId.getResId("layout","xygame_fragment_login_view"),null);
               regClickListener(login_content, ResId.getResId("id","button_enter_game"));
               regClickListener(login_content,ResId.getResId("id","layout_login_arrow"));
               regClickListener(login_content, ResId.getResId("id","layout_login_password"));
               regClickListener(login_content, ResId.getResId("id","button_forgetPassword"));
               ImageView_login_password_state   = (ImageView)login_content.findViewById(ResId.getResId("id","login_password_state"));

               txt_login_account     =(EditText)login_content.findViewById(ResId.getResId("id","txt_login_account"));
               txt_login_password    =(EditText)login_content.findViewById(ResId.getResId("id","txt_login_password"));
           }
            login_menu_content.addView(login_content);
        }
        else if(type == 1)
        {
            //注册
            if(register_content == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                register_content = inflater.inflate(ResId.getResId("layout","xygame_fragment_register_view"),null);
                regClickListener(register_content,ResId.getResId("id","button_register_account"));
                regClickListener(register_content,ResId.getResId("id","button_auto_register_password"));
                regClickListener(register_content,ResId.getResId("id","button_iphone_register"));
                txt_register_account    =(EditText)register_content.findViewById(ResId.getResId("id","txt_register_account"));
                txt_register_password   =(EditText)register_content.findViewById(ResId.getResId("id","txt_register_password"));
            }
            login_menu_content.addView(register_content);
        }
        else if(type == 2)
        {
            //修改密码
            if(changePassword_content == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                changePassword_content = inflater.inflate(ResId.getResId("layout","xygame_fragment_change_password_view"),null);
                regClickListener(changePassword_content,ResId.getResId("id","button_change_password"));
                txt_changePassword_account  = (EditText)changePassword_content.findViewById(ResId.getResId("id","txt_changePassword_account"));
                txt_changePassword_formerPassword   = (EditText)changePassword_content.findViewById(ResId.getResId("id","txt_changePassword_formerPassword"));
                txt_changePassword_newPassword      = (EditText)changePassword_content.findViewById(ResId.getResId("id","txt_changePassword_newPassword"));
            }
            login_menu_content.addView(changePassword_content);
        }
        else if(type == 3)
        {
            //客服
            if(service_content == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                service_content = inflater.inflate(ResId.getResId("layout","xygame_fragment_service_view"),null);
                regClickListener(service_content,ResId.getResId("id","button_serviceQQ_copy"));
                regClickListener(service_content,ResId.getResId("id","button_service_mailbox_copy"));
                regClickListener(service_content,ResId.getResId("id","button_service_phone_copy"));
                text_serviceQQ          = (TextView)service_content.findViewById(ResId.getResId("id","text_serviceQQ"));
                text_service_phone      = (TextView)service_content.findViewById(ResId.getResId("id","text_service_phone"));
                text_service_mailbox    = (TextView)service_content.findViewById(ResId.getResId("id","text_service_mailbox"));
            }
            login_menu_content.addView(service_content);
        }
    }

    /**
     * A single handler serves every page. It compares the clicked id against ids resolved by name
     * through ResId, and any exception from a branch is printed and swallowed.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            int id = view.getId();
            if( id == ResId.getResId("id","button_login") )
            {
                type = 0;
                update();//登录
            }
            else if( id == ResId.getResId("id","button_register") )
            {
                type = 1;
                update();//注册
            }
            else if( id == ResId.getResId("id","button_changePassword") )
            {
                type = 2;

                update();//修改密码
            }
            else if( id == ResId.getResId("id","button_service") )
            {
                type = 3;
                update();//客服
            }
            else if( id == ResId.getResId("id","button_enter_game") )
            {
                onLogin();
            }
            else if( id == ResId.getResId("id","button_forgetPassword") )
            {
                replaceFragment(ResId.getResId("id", "zalvitro_activity"), new XY_FindPasswordView());
            }
            else if( id == ResId.getResId("id","layout_login_password") )
            {
                // Flips the flag, then swaps both the eye icon and the transformation method, so
                // the field shows plain text or dots.
                m_isPasswordShow = !m_isPasswordShow;
                if(m_isPasswordShow)
                {
                    ImageView_login_password_state.setBackground(getActivity().getResources().getDrawable(ResId.getResId("drawable","xygame_password_show")));
                    txt_login_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    ImageView_login_password_state.setBackground(getActivity().getResources().getDrawable(ResId.getResId("drawable","xygame_password_hide")));
                    txt_login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Requests a redraw so the new transformation shows at once.
                txt_login_password.postInvalidate();
            }
            else if( id == ResId.getResId("id","layout_login_arrow") )
            {
                onClickArrow();
            }
            else if( id == ResId.getResId("id","button_register_account") )
            {
                // Manual registration sends the account and password typed on the register page as
                // they stand.
                is_auto_register = false;
                onFastRegister();
            }
            else if( id == ResId.getResId("id","button_auto_register_password") )
            {
                // Resets the attempt counter, so each press gets a fresh budget of up to 10
                // generated attempts in regCallback.
                is_auto_register = true;
                m_autoRegisterTimes = 0;
                onFastRegister();
            }
            else if( id == ResId.getResId("id","button_iphone_register") )
            {
                replaceFragment(ResId.getResId("id", "zalvitro_activity"), new XY_PhoneRegister());
            }
            else if( id == ResId.getResId("id","button_change_password") )
            {
                onChangePassword();
            }
            else if( id == ResId.getResId("id","button_serviceQQ_copy") )
            {
                // Copies the shown text, not a fixed value, so the clipboard always matches what
                // the page displays.
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(text_serviceQQ.getText());
                Toast.makeText(getActivity(),"已复制QQ号",Toast.LENGTH_LONG).show();
            }
            else if( id == ResId.getResId("id","button_service_mailbox_copy") )
            {
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(text_service_mailbox.getText());
                Toast.makeText(getActivity(),"复制成功",Toast.LENGTH_LONG).show();
            }
            else if( id == ResId.getResId("id","button_service_phone_copy") )
            {
                // ACTION_CALL dials without confirmation and needs the CALL_PHONE permission;
                // without it startActivity throws a SecurityException, which the catch below
                // absorbs.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + text_service_phone.getText()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Reached from the enter-game button, the third countdown tick and a successful registration,
     * and always reads the current login fields. Request tag 1 is the value httpCallback maps to
     * loginCallback; the wait dialog opens only when the check passes and a request is sent.
     */
    public void onLogin()
    {
        String username = txt_login_account.getText().toString();
        String password = txt_login_password.getText().toString();
        if(YYUtil.checkNameAndPassword(getActivity(),username,password))
        {
            String url  = YYUtil.getLoginUrl(getActivity(), username, password);
            if( ZalviTroManager.isDebug())
            {
                YYUtil.getInstance().logs("login:" + url);
            }
            httpRequest(1, url);
            createWaitDialog("登录中...", null);
        }
    }

    /**
     * Reads the typed register fields first; in auto mode they are replaced by generated values,
     * so typed input is ignored there.
     */
    public void onFastRegister()
    {

        m_autoRegUser   = txt_register_account.getText().toString();
        m_autoRegPassword  = txt_register_password.getText().toString();

        if( is_auto_register )
        {
            //6位密码
            m_autoRegisterTimes++;
            // A fresh six-digit password is generated on every attempt, including retries after a
            // name clash.
            m_autoRegPassword = YYUtil.randNumberStr(6);

            // Later attempts get longer names, which makes a clash less likely. Integer division
            // gives these digit counts: attempts 1–7 use 7 digits, attempts 8–9 use 9, and attempt
            // 10 uses 10, so the names are 8 to 11 characters including the leading "y".
            if( m_autoRegisterTimes > 5 )
            {
                m_autoRegUser = "y" + YYUtil.randNumberStr(7 + (m_autoRegisterTimes-4)/2);
            }
            else
            {
                m_autoRegUser = "y" + YYUtil.randNumberStr(7);
            }
        }

        // Both checks must pass, the combined name and password rule and the separate password
        // rule, before any request or wait dialog is started.
        if( YYUtil.checkNameAndPassword(getActivity(),m_autoRegUser,m_autoRegPassword)
                && YYUtil.checkPassword(getActivity(), m_autoRegPassword) )
        {
            String url  = YYUtil.getRegisterUrl(getActivity(), m_autoRegUser, m_autoRegPassword , "");
            if( ZalviTroManager.isDebug())
            {
                YYUtil.getInstance().logs("auto register:" + url);
            }
            // Tag 2 routes the reply to regCallback, which reads m_autoRegUser and
            // m_autoRegPassword back.
            httpRequest(2, url);
            createWaitDialog("自动注册中...", null);
        }
    }

    /**
     * Reads all three fields at click time; ChangePasswordCallback reads the account and new
     * password again when the reply arrives.
     */
    public void onChangePassword()
    {
        String username     = txt_changePassword_account.getText().toString();
        String oldpassword  = txt_changePassword_formerPassword.getText().toString();
        String newpassword  = txt_changePassword_newPassword.getText().toString();
        // Rejects an unchanged password locally before any validation or network call.
        if( oldpassword.equals(newpassword))
        {
            Toast.makeText(getActivity(),"新密码不能和旧密码相同！",Toast.LENGTH_SHORT).show();
        }
        else if(YYUtil.checkNameAndPassword(getActivity(),username,oldpassword)
                && YYUtil.checkPassword(getActivity(), newpassword) )
        {
            String url = YYUtil.getModifyUrl(getActivity(),username ,oldpassword, newpassword, "");
            if( ZalviTroManager.isDebug())
            {
                YYUtil.getInstance().logs("modify password:" + url);
            }
            // Tag 4 routes the reply to ChangePasswordCallback.
            httpRequest(4, url);
            createWaitDialog("修改密码中...", null);
        }
    }

    /**
     * Builds a drop-down of saved accounts under the account row; it does nothing when no account
     * is saved.
     */
    public void onClickArrow()
    {
        List<YYUserData> list = YYUtil.getInstance().getUserDataList(getActivity());
        int num = list.size();
        if( num > 0 )
        {
            // Each row map carries the account id and name, but only the name key is bound to a
            // view through the from/to arrays.
            List<Map<String, Object>> data = new ArrayList<>();
            Map<String, Object> item = null;
            for(YYUserData user : list)
            {
                item = new HashMap<String, Object>();
                item.put("id", user.id);
                item.put("xygame_login_list_user_name" , user.userName);
                data.add(item);
            }

            YYLoginUserAdapter listItemAdapter = new YYLoginUserAdapter(getActivity(), data, ResId.getResId("layout", "xygame_login_user_item"),

                    new String[] {  "xygame_login_list_user_name" },
                    new int[] { ResId.getResId("id", "xygame_login_list_user_name")}
            );

            ListView listView = new ListView(getActivity());
            listView.setAdapter(listItemAdapter);
            listView.setOnItemClickListener(this);
            listView.setBackgroundColor(Color.WHITE);

            // Each row is 32 dp converted to pixels, and the popup height is capped at five rows.
            // Example: at density 2.0 with 7 accounts, the height is 64 × 5 = 320 px, and the
            // extra rows scroll.
            float scale = getActivity().getResources().getDisplayMetrics().density;
            int height  = (int) (32 * scale );

            // The anchor is looked up in the activity rather than in this fragment's view; the
            // popup takes its width from it and drops down directly below it.
            View locationView = getActivity().findViewById(ResId.getResId("id","xygame_login_layout_user"));

            m_popWindow = new PopupWindow(getActivity());
            m_popWindow.setContentView(listView);
            m_popWindow.setWidth(locationView.getWidth());
            m_popWindow.setHeight( height * (num > 5 ? 5 : num ) );
            // Focusable together with outside-touchable lets a tap outside the list dismiss the
            // popup.
            m_popWindow.setFocusable(true);
            m_popWindow.setTouchable(true);
            m_popWindow.setOutsideTouchable(true);
            //偏移量
            m_popWindow.showAsDropDown(locationView, 0, 0);
        }
    }

    /**
     * Fills the login fields from the first saved account, or blanks both fields when there is
     * none.
     */
    public void resetUser()
    {
        List<YYUserData> list = YYUtil.getInstance().getUserDataList(getActivity());
        int num = list.size();
        if(num > 0)
        {
            YYUserData item = list.get(0);
            setUserName(item.userName);
            setPassword(item.GetSrcPassword());
        }
        else
        {
            setUserName("");
            setPassword("");
        }
    }

    /**
     * The account is found again by the row's displayed name rather than by position, then the
     * popup is closed and cleared, so a second item event does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if( m_popWindow != null )
        {
            TextView text = (TextView) view.findViewById(ResId.getResId("id", "xygame_login_list_user_name"));
            if (text != null)
            {
                YYUserData user = YYUtil.getInstance().getUserData(getActivity(), text.getText().toString());
                if ( user != null)
                {
                    setUserName(user.userName);
                    setPassword(user.GetSrcPassword());
                }
            }

            m_popWindow.dismiss();
            m_popWindow = null;
        }
    }

    /**
     * In debug builds, logs each reply with a readable name for its tag, then dispatches by tag;
     * replies with tags other than 1, 2 and 4 are dropped.
     */
    @Override
    public void   httpCallback(int requestType, int resultCode, String resultStr)
    {
        if( ZalviTroManager.isDebug())
        {
            String strType  = "" + requestType;
            if( requestType == 1)
            {
                strType = "login";
            }
            else if( requestType == 2)
            {
                strType = "auto register";
            }
            else if( requestType == 4 )
            {
                strType = "change password";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s",strType,resultCode,resultStr);
            YYUtil.getInstance().logs(strLog);
        }

        if( requestType == 1)
        {
            loginCallback(resultCode, resultStr);
        }
        else if( requestType == 2)
        {
            regCallback(resultCode, resultStr);
        }
        else if( requestType == 4 )
        {
            ChangePasswordCallback(resultCode, resultStr);
        }
    }

    /**
     * A non-zero resultCode is treated as a transport failure and its text is shown as is.
     * Otherwise "ret" decides: 0 success, -1 unknown account, -2 wrong password, and any other
     * value shows the server's "msg".
     */
    public void  loginCallback( int resultCode, String resultStr)
    {
        if( resultCode != 0 )
        {
            Toast.makeText(getActivity(),"登录失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
        else
        {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret = jsonArg.getInt("ret");
                if( ret == 0 )
                {
                    Toast.makeText(getActivity(),"登录成功 " , Toast.LENGTH_SHORT).show();

                    // Success needs "data" with user_id, session_id and is_bindphone all present;
                    // otherwise the outcome is only logged, and the user has already seen the
                    // success toast.
                    if( jsonArg.has("data")
                            && jsonArg.getJSONObject("data") != null )
                    {
                        JSONObject jsonData = jsonArg.getJSONObject("data");
                        if(jsonData.has("user_id")
                                && jsonData.getString("user_id") != null
                                && jsonData.has("session_id")
                                && jsonData.getString("session_id") != null
                                && jsonData.has("is_bindphone")
                                && jsonData.getString("is_bindphone") != null)
                        {
                            // The credentials saved are read from the login fields when the reply
                            // arrives, not from the request.
                            String username = txt_login_account.getText().toString();
                            String password = txt_login_password.getText().toString();

                            YYUserData.s_curUserId  = jsonData.getString("user_id");
                            YYUserData.s_curUserName= username;
                            YYUserData.s_curPassword= password;
                            YYUtil.getInstance().saveUserData(getActivity(), username, password, true);

                            // Both flags are reset first, so a missing key counts as false, and
                            // only the exact string "1" sets a flag to true.
                            YYUserData.s_isBindPhone     = false;
                            YYUserData.s_isCertification = false;
                            if( jsonData.has("is_bindphone") )
                            {
                                YYUserData.s_isBindPhone     =  jsonData.getString("is_bindphone").equals("1");
                            }

                            if( jsonData.has("is_idauth") )
                            {
                                YYUserData.s_isCertification =  jsonData.getString("is_idauth").equals("1");
                            }

                            // Replaces this panel with XY_AfficheView before showing the floating
                            // view and reporting the login to the caller.
                            replaceFragment(ResId.getResId("id", "zalvitro_activity"), new XY_AfficheView());

                            ZalviTroManager.showFloat(ZalviTroManager.m_activity);

                            ZalviTroLoginCallback.Data data = new ZalviTroLoginCallback.Data();
                            data.userId     = YYUserData.s_curUserId;
                            data.sessionId  = jsonData.getString("session_id");
                            data.isRegister = YYUserData.s_isRegister;
                            // The register flag is consumed once: it is copied into the callback
                            // data and then cleared, so only the first login after a registration
                            // reports isRegister.
                            YYUserData.s_isRegister = false;

                            ZalviTroManager.loginCallback(0, "succeed",data);

                        }
                        else
                        {
                            YYUtil.getInstance().logs("login callback data arg empty!");
                        }
                    }
                    else
                    {
                        YYUtil.getInstance().logs("login callback data empty!");
                    }
                }
                else if( -1 == ret )
                {
                    Toast.makeText(getActivity(),"帐号不存在", Toast.LENGTH_SHORT).show();
                }
                else if( -2 == ret )
                {
                    Toast.makeText(getActivity(),"密码错误", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(getActivity(),"登录失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),"登录失败", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * On ret 0 the sent credentials are saved and written into both the login and register pages.
     * The screenshot runs after the register fields are filled, and then onLogin sends the
     * credentials that setUserName and setPassword just placed in the login fields.
     */
    public void regCallback( int resultCode, String resultStr)
    {
        if( resultCode != 0 )
        {
            Toast.makeText(getActivity(),"注册失败 " +  resultStr, Toast.LENGTH_SHORT).show();
        }
        else
        {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret  = jsonArg.getInt("ret");
                if( ret == 0 )
                {
                    YYUtil.getInstance().saveUserData(getActivity(),m_autoRegUser,m_autoRegPassword);
                    setUserName(m_autoRegUser);
                    setPassword(m_autoRegPassword);

                    txt_register_account.setText(m_autoRegUser);
                    txt_register_password.setText(m_autoRegPassword);

                    screenshot();

                    //注册成功，调用登录
                    onLogin();
                }
                else if( 1 == ret )
                {
                    if( m_autoRegisterTimes < 10 )
                    {
                        if(is_auto_register)
                        {
                            onFastRegister();
                        }
                        else
                        {
                            Toast.makeText(getActivity(),"帐号已存在", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(),"注册失败", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"注册失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                Toast.makeText(getActivity(),"注册失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Follows the same resultCode and "ret" handling as login. On success the in-memory account
     * and the saved entry both take the new password, read from the page's fields.
     */
    public void ChangePasswordCallback( int resultCode, String resultStr)
    {
        if( resultCode != 0 )
        {
            Toast.makeText(getActivity(),"修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
        else
        {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret  = jsonArg.getInt("ret");
                if( ret == 0 )
                {
                    String username = txt_changePassword_account.getText().toString();
                    String password = txt_changePassword_newPassword.getText().toString();
                    YYUserData.s_curUserName= username;
                    YYUserData.s_curPassword= password;

                    YYUtil.getInstance().saveUserData(getActivity(), username, password);
                    Toast.makeText(getActivity(),"修改密码成功！", Toast.LENGTH_SHORT).show();
                }
                else if( -1 == ret )
                {
                    Toast.makeText(getActivity(),"帐号不存在", Toast.LENGTH_SHORT).show();
                }
                else if( -2 == ret )
                {
                    Toast.makeText(getActivity(),"原密码错误", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(getActivity(),"修改密码失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                Toast.makeText(getActivity(),"修改密码失败", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Captures the window's decor view through its drawing cache. The PNG goes into a subfolder of
     * the app-specific external files directory, named by the time to the second, so two captures
     * within the same second share one file name. Any failure, including a null directory, is
     * swallowed with no message.
     */
    private void screenshot() {
        View dView = getActivity().getWindow().getDecorView();
        dView.setDrawingCacheEnabled(true);
        dView.buildDrawingCache();
        Bitmap bmp = dView.getDrawingCache();
        if (bmp != null) {
            try {
                // 应用自己的外部存储目录，不放在共享存储
                String sdCardPath = getActivity().getExternalFilesDir(null).getPath();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String time = sDateFormat.format(new Date());

                // 图片文件路径
                File png_Directory = new File(sdCardPath + File.separator+"/xuanyousdk");
                if(!png_Directory.exists())
                {
                    png_Directory.mkdirs();
                }
                String imagePath = png_Directory+"/" + time + ".png";
                File file = new File(imagePath);
                FileOutputStream os = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                Toast.makeText(getActivity(),"截屏文件已保存至" + imagePath,Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }
        }
    }

}
