/*
 * Public string constants for app credentials, platform, channel, version and user type.
 */
package cn.telneno.common.util;

public class Const {
	public final static String APPID = "YOUR_APP_ID";
	public final static String APPKEY = "YOUR_APP_KEY";
	
	public final static String PLATFORM = "1";
	public final static String CHANNEL = "android appchina";
	public final static String VERSION = "1.0.0";
	public final static String USER_TYPE = "2";
}
