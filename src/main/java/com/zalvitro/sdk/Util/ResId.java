/*
 * Resolves Android resource ids at run time from a type and a name, using the package name set by
 * init and the resources of ZalviTroManager.m_activity.
 */
package com.zalvitro.sdk.Util;

import com.zalvitro.sdk.ZalviTroManager;

import java.util.HashMap;

public class ResId {
    public static String s_packageName = "";
	public static HashMap<String, Integer> s_idMap = new HashMap<String, Integer>();
	
	public static void init(String packageName) {
		s_packageName = packageName;
	}
	public static int getResId(String className, String name) {
		return ZalviTroManager.m_activity.getResources().getIdentifier(name, className, s_packageName);
	}	
}
