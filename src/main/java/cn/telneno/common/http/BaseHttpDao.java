/*
 * Sets up an HTTP call on an HttpClientUtil and keeps its settings and result in protected fields
 * for subclasses. The fields url, reqType and postStreamData choose the call, addParam and
 * setHeaderMap add form fields and headers, and doRequest runs the call and stores the body in
 * returnStr. doRequestAsync runs doRequest on an HttpAsyncTask and then messages handler, so
 * returnStr is ready once that message arrives. A Jackson mapper is kept for parsing, and
 * makeToken builds an MD5 request token.
 */
package cn.telneno.common.http;

import android.content.Context;
import android.os.Handler;

import cn.telneno.common.activity.BaseActivity;
import cn.telneno.common.view.HttpView;

import java.security.MessageDigest;
import java.util.HashMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class BaseHttpDao {

	protected BaseActivity activity = null;
	protected Handler handler = null;
	/**
	 * Body of the last response read by doRequest; it starts as "" and keeps its old value when a
	 * request fails.
	 */
	protected String returnStr = "";

	protected Handler endHandler = null;

	protected int requestId = -1;
	/**
	 * One of the HTTP_REQ_* constants; any other value makes doRequest do nothing.
	 */
	protected int reqType = 0;
	protected String url = "";
	/**
	 * Read only when reqType is HTTP_REQ_POST_STREAM, and sent as the raw octet-stream body.
	 */
	protected byte[] postStreamData = null;

	protected HttpClientUtil httpClientUtil = null;
	protected HashMap<String, String> headerMap = null;

	public static final String APP_ID = "YOUR_APP_ID";
	public static String HTTP_BASE_URL = "http://app.example";
	public static final int HTTP_REQ_GET = 0;
	public static final int HTTP_REQ_POST = 1;
	public static final int HTTP_REQ_POST_STREAM = 2;

	public static final String STATUS_OK = "ok";

	protected ObjectMapper mapper = null;
	/** http请求视图对象 */
	private HttpView httpView = null;
	/** 显示请求状态视图标志 */
	protected boolean showFlag = false;

	public static final int REQUEST_PAYMENT = 1;

	public BaseHttpDao(Context _context) {
		httpClientUtil = new HttpClientUtil(_context);
		mapper = new ObjectMapper();
		// With this off, JSON fields that have no matching property are skipped instead of failing
		// the parse.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public BaseHttpDao(BaseActivity _activity, int viewLayoutId, int rootViewId) {
		activity = _activity;
		httpClientUtil = new HttpClientUtil(_activity);
		mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Only this constructor sets activity and httpView, so showFlag must stay false on objects
		// built with the Context constructor.
		httpView = new HttpView(_activity, _activity.loadLayout(viewLayoutId, rootViewId));
	}

	public void addParam(String name, String value) {
		if (httpClientUtil != null) {
			httpClientUtil.addParams(name, value);
		}
	}

	/**
	 * The body is fetched off the UI thread, and handler gets MSG_TASK_OVER afterwards, even when
	 * the request failed.
	 */
	protected void doRequestAsync() {
		HttpAsyncTask asyncTask = new HttpAsyncTask(this, handler);
		asyncTask.execute();
	}

	protected void doRequest() {
		try {
			switch (reqType) {
			case HTTP_REQ_GET:
				returnStr = httpClientUtil.doGet(url);
				break;
			case HTTP_REQ_POST:
				returnStr = httpClientUtil.doPost(url);
				break;
			case HTTP_REQ_POST_STREAM:
				returnStr = httpClientUtil.doPost(postStreamData, url);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			// Network and protocol errors stop here and are only printed, so callers see the
			// previous returnStr, not an exception.
			e.printStackTrace();
		}
	}

	protected HttpClientUtil setHeaderMap(HashMap<String, String> header) {
		if (this.headerMap == null) {
			this.headerMap = new HashMap<String, String>();
		}

		if (header != null) {
			if (headerMap != null) {
				// Entries already stored in this.headerMap overwrite the same keys in the caller's
				// map, and that map is changed in place.
				header.putAll(this.headerMap);
			}
			httpClientUtil.setHeaderMap(header);
		} else if (this.headerMap != null) {

			httpClientUtil.setHeaderMap(this.headerMap);
		}
		return httpClientUtil;
	}

	protected String makeToken(String paramStr, String appId) {
		String token = "";
		// The salt goes on the end before hashing. For example, "a=1" with appId "x" becomes
		// "a=1&salt=x".
		paramStr += "&salt=" + appId;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(paramStr.getBytes("utf-8"));
			byte[] buffer = md5.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < buffer.length; i++) {
				// Masking with 0xff stops sign extension: byte -1 gives "ff" rather than
				// "ffffffff". The padding then turns 0x0a into "0a", so the token is always 32 hex
				// characters, or "" if hashing throws.
				String hex = Integer.toHexString(0xff & buffer[i]);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			token = hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;

	}

	/**
	 * 显示http请求状态视图
	 */
	public void showHttpView() {
		if (showFlag)
			httpView.addToParentActivity();
	}

	/**
	 * 关闭http请求状态视图
	 */
	public void hideHttpView() {
		if (showFlag)
			httpView.removeFromActivity();
	}

	public int getRequestId() {
		return requestId;
	}

}
