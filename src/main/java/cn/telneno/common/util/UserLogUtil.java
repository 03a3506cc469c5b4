/*
 * Keeps an in-memory list of user action records, each with a page id, action id, data and
 * timestamp, and stores it across runs in SharedPreferences as Base64 of Gson JSON. The instance
 * is reference-counted: createInstance loads the stored log on the first call and increments the
 * count, and releaseInstance decrements it and, at zero or below, saves the log and drops the
 * instance. getInstance only returns the current instance. writeLog and both lifecycle methods
 * synchronize on one shared lock object.
 */
package cn.telneno.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import java.util.ArrayList;

public class UserLogUtil {
	
	//----------------------------------------------------------------------
	
	public class UserLogItemEntity {
		public int pageId = -1;
		public int actionId = -1;
		public String actionData = "";
		public String created = ""; 
	}
	
	public class UserLogEntity {
		public ArrayList<UserLogItemEntity> logArray = new ArrayList<UserLogItemEntity>();
	}
	
	
	//----------------------------------------------------------------------
	public static final int PAGE_ID_TOP = 1;
	public static final int PAGE_ID_SECTION_SEL = 2;
	public static final int PAGE_ID_ROUND_SEL = 3;
	public static final int PAGE_ID_SHOP = 4;
	public static final int PAGE_ID_GAME = 5;
	
	//----------------------------------------------------------------------
	public static final int ACTION_SHOW = 1;
	public static final int ACTION_BUY_ITEM = 2;
	public static final int ACTION_USE_HELP = 3;
	public static final int ACTION_GAME_START = 4;
	public static final int ACTION_GAME_OVER = 5;	
	public static final int ACTION_LOGIN = 6;
	
	//----------------------------------------------------------------------
	public static final String SP_USER_LOG_FILE = "userLog";
	public static final String SP_KEY_LOG_DATA = "logData";
	//----------------------------------------------------------------------
	
	private Context mContext;
	private static UserLogUtil	instatnce = null;
	private static Object lockObject = new Object();
	/**
	 * Number of createInstance calls not yet matched by a releaseInstance call.
	 */
	private int referenceCount = 0;
	
	private UserLogEntity userLogEntity = null;
	private UserLogUtil() {
		
	}

	/**
	 * Ignores its argument and returns null before createInstance or after the last release.
	 */
	public static UserLogUtil getInstance(Context context) {
		return instatnce;
	}
	
	public static void createInstance(Context context) {
		synchronized (lockObject) {
			if (instatnce == null) {
				instatnce = new UserLogUtil();
				instatnce.init(context);
				instatnce.loadUserLog();
			}
			
			instatnce.referenceCount++;
		}
	}
		
	public static void releaseInstance() {
		synchronized (lockObject) {
			instatnce.referenceCount--;
			// The log is saved only at the final release; a later createInstance reloads it from
			// preferences.
			if (instatnce.referenceCount <= 0) {
				if (instatnce != null) {
					instatnce.saveUserLog();
					instatnce = null;
				}
			}
		}
	}
	
	public void writeLog(int pageId, int actionId, String actionData) {
		synchronized (lockObject) {
			if (userLogEntity == null)
				return;
			
			UserLogItemEntity item = new UserLogItemEntity();
			// Records with null data or a negative page or action id are silently dropped.
			if (actionData == null || pageId < 0 || actionId < 0)
				return;
			
			item.pageId = pageId;
			item.actionId = actionId;
			item.actionData = actionData;
			item.created = DateUitl.getCurrentTimeString("yyyy-MM-dd HH:mm:ss");
			userLogEntity.logArray.add(item);
		}
	}
	
	private  void init(Context context) {
		mContext = context;
	}
	
	private void saveUserLog() {
		SharedPreferences sp = mContext.getSharedPreferences(SP_USER_LOG_FILE, Context.MODE_PRIVATE);
		if (userLogEntity != null) {
			try {
				Gson gson = new Gson();
				// Bytes are UTF-8 JSON wrapped in Base64 DEFAULT encoding, which inserts line
				// breaks, and commit writes synchronously on the calling thread.
				String	dataStr = Base64.encodeToString(gson.toJson(userLogEntity).getBytes("UTF-8"), Base64.DEFAULT);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(SP_KEY_LOG_DATA, dataStr);
				editor.commit();
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadUserLog() {
		SharedPreferences sp = mContext.getSharedPreferences(SP_USER_LOG_FILE, Context.MODE_PRIVATE);
		String dataStr = sp.getString(SP_KEY_LOG_DATA, "");
		// An empty string means nothing was stored yet, so the log starts empty.
		if (dataStr.equals("")) {
			userLogEntity = new UserLogEntity();
		} else {
			try {
				byte []dataArray = Base64.decode(dataStr, Base64.DEFAULT);
				Gson gson = new Gson();
				userLogEntity =  gson.fromJson(new String(dataArray, "UTF-8"), UserLogEntity.class);
			} catch(Exception e) {
				e.printStackTrace();
				// Stored data that cannot be decoded or parsed is discarded, and the log starts
				// empty.
				userLogEntity = new UserLogEntity();
			}
		}
	}
	
	/**
	 * Clears only the stored file; a live instance still holds its list and writes it back at its
	 * final release.
	 */
	public static void clearUserLog(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_USER_LOG_FILE, Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}
}
