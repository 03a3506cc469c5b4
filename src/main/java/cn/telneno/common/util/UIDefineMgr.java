/*
 * Loads a JSON layout table once from an asset file and answers three-level lookups with a
 * Rectangle of position and size values. getInstance builds the singleton and reads the file on
 * first use; later calls ignore their context argument.
 */
package cn.telneno.common.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class UIDefineMgr {

	private static final String UI_DEFINE_FILE = "uidefine.json";
	
	private static UIDefineMgr instatnce = null;
	
	private Context mContext;
	private JSONObject jsonObject;

	private UIDefineMgr() {
	}

	public static UIDefineMgr getInstance(Context context) {
		if (instatnce == null) {
			instatnce = new UIDefineMgr();
			instatnce.init(context);
		}
		return instatnce;
	}

	private void init(Context context) {
		mContext = context;

		InputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 10];
		try {
			is = mContext.getAssets().open(UI_DEFINE_FILE);
			int bufferLen;
			while ((bufferLen = is.read(buffer)) != -1) {
				bos.write(buffer, 0, bufferLen);
			}

			// If reading or parsing fails, jsonObject stays null and every getUIComponent call
			// returns null through its first catch.
			String jsonString = new String(bos.toByteArray(), "UTF-8");
			jsonObject = new JSONObject(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Walks name, then subName, then subName1, and returns null if any level is missing. Each of
	 * the six integer keys is read on its own, so a missing or non-integer key leaves only that
	 * field at the value a new Rectangle holds.
	 */
	public Rectangle getUIComponent(String name, String subName, String subName1) {
		JSONObject obj = null;
		try {
			obj = jsonObject.getJSONObject(name);
			obj = obj.getJSONObject(subName);
			obj = obj.getJSONObject(subName1);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		Rectangle ret = new Rectangle();
		try {
			ret.left = obj.getInt("left");
		} catch (Exception e) {
		}
		try {
			ret.right = obj.getInt("right");
		} catch (Exception e) {
		}
		try {
			ret.top = obj.getInt("top");
		} catch (Exception e) {
		}
		try {
			ret.bottom = obj.getInt("bottom");
		} catch (Exception e) {
		}

		try {
			ret.width = obj.getInt("width");
		} catch (Exception e) {
		}
		try {
			ret.height = obj.getInt("height");
		} catch (Exception e) {
		}

		return ret;
	}
}
