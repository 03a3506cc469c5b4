/*
 * Holds a layout type string, cached in memory and persisted in private shared preferences. The
 * constructor loads it, and when nothing is saved yet it stores and uses "1". setLayoutType
 * updates both the cache and the stored value.
 */
package cn.telneno.wanerqun;

import android.content.Context;
import android.content.SharedPreferences;

import cn.telneno.common.activity.BaseActivity;

public class HardwareHandler {

	public static final String D_NSUSERDEF_FILE = "san_hardware";
	public static final String D_NSUSERDEF_KEY_LAYOUT_TYPE = "LAUOUT_TYPE";

	private BaseActivity parent = null;
	private String layoutType = "0";

	public HardwareHandler(BaseActivity parent) {
		this.parent = parent;
		SharedPreferences sp = parent.getSharedPreferences(D_NSUSERDEF_FILE, Context.MODE_PRIVATE);
		String type = sp.getString(D_NSUSERDEF_KEY_LAYOUT_TYPE, "");
		if (type.equals("")) {
			layoutType = "1";
			SharedPreferences.Editor editor = sp.edit();// 获取编辑器
			editor.putString(D_NSUSERDEF_KEY_LAYOUT_TYPE, layoutType);
			// commit writes synchronously and returns whether it succeeded, but the result is
			// ignored here.
			editor.commit();// 提交修改
		} else {
			layoutType = type;
		}
	}

	public void setLayoutType(String type) {
		// This compares references, not contents, so an equal string held in a different object
		// still rewrites the preference.
		if (layoutType != type) {
			layoutType = type;
			SharedPreferences sp = parent.getSharedPreferences(D_NSUSERDEF_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();// 获取编辑器
			editor.putString(D_NSUSERDEF_KEY_LAYOUT_TYPE, type);
			editor.commit();// 提交修改
		}
	}

	public String getLayoutType() {
		return layoutType;
	}
}
