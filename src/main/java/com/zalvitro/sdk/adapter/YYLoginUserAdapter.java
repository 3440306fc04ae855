/*
 * Binds a list of saved-account rows, each a map of string values, to a list view and lets the
 * user delete an account from its row. Each row's layout is inflated fresh, and every key in
 * m_keys fills the TextView whose id sits at the same index in m_itemIDs. The delete button
 * removes the account from storage through YYUtil and from the list, then refreshes the view. If
 * the deleted name is the current user, it also asks the login fragment to reset.
 */
package com.zalvitro.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvitro.sdk.Util.ResId;
import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;
import com.zalvitro.sdk.fragment.XY_LoginViewFragment;

import java.util.List;
import java.util.Map;

public class YYLoginUserAdapter extends BaseAdapter {

    private Context m_context;
    private LayoutInflater m_inflater;
    private List<Map<String, Object>> m_list;
    /**
     * Parallel to m_itemIDs, which must be at least as long; each mapped value must be a String or
     * the cast in getView throws.
     */
    private String[] m_keys;
    private int[] m_itemIDs;
    private int m_layoutID;

    public YYLoginUserAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] keys, int[] itemIDs) {
        m_context = context;
        m_inflater = LayoutInflater.from(context);
		m_list = list;
		m_layoutID = layoutID;
		m_keys = keys;
		m_itemIDs = itemIDs;
	}

	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// convertView is ignored and a new row is inflated on every call, so no recycled view
		// carries stale text or listeners.
		convertView = m_inflater.inflate(m_layoutID, null);
        int length = m_keys.length;
        for(int i = 0; i < length; ++i) {
            View view = convertView.findViewById(m_itemIDs[i]);
            if(view instanceof TextView) {
                TextView textView = (TextView)view;
                textView.setText((String)(m_list.get(position).get(m_keys[i])));
            }
        }
        final View dele = convertView.findViewById(ResId.getResId("id", "xygame_login_list_dele"));
        if(dele != null) {
            dele.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion reads the name under the fixed key xygame_login_list_user_name, so
                    // row maps need that key whatever m_keys holds.
                    String curUserName = String.valueOf(m_list.get(position).get("xygame_login_list_user_name"));
                    YYUtil.getInstance().deleteUserData(m_context, curUserName);
                    m_list.remove(position);
                    YYLoginUserAdapter.this.notifyDataSetChanged();//刷新列表
                    if(YYUserData.s_curUserName.equals(curUserName)) {
                        if(XY_LoginViewFragment.s_loginFragment != null) {
                            XY_LoginViewFragment.s_loginFragment.resetUser();
                        }
                    }
                }
            });
        }
		return convertView;
	}
}
