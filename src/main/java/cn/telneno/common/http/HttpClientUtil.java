/*
 * Sends HTTP GET and POST requests through one Apache DefaultHttpClient and returns the reply as a
 * String, stream, entity or response. The constructor builds that client with timeouts, no
 * redirects, the system user agent and, when wifi is off, the preferred APN proxy. Form parameters
 * and headers are stored first with addParams and setHeaderMap, and every request method then
 * applies them. Each request method sets the client field to null when it ends, so one instance
 * serves one request; a second call fails with NullPointerException at execute.
 */
package cn.telneno.common.http;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClientUtil {

	/**
	 * Connect and socket read timeouts in milliseconds, 40 seconds each unless the three-argument
	 * constructor overrides them.
	 */
	private int mConnectionTimeout = 40000;
	private int mSoTimeout = 40000;

	private Context mContext = null;
	private HttpClient mHttpClient = null;
	/**
	 * Form fields that doPost(String) and doPostReturnHttpEntity URL-encode as UTF-8; GET requests
	 * do not use them.
	 */
	private ArrayList<NameValuePair> mParams = null;

	private HashMap<String, String> headerMap = null;

	public HttpClientUtil(Context _context) {
		mContext = _context;
		mHttpClient = getHttpClient();
	}

	public HttpClientUtil(Context _context, int connTimeOut, int soTimeOut) {
		mContext = _context;
		mConnectionTimeout = connTimeOut;
		mSoTimeout = soTimeOut;
		mHttpClient = getHttpClient();
	}

	public void addParams(String name, String value) {
		if (mParams == null) {
			mParams = new ArrayList<NameValuePair>();
		}
		// Duplicate names are kept as separate pairs, in the order they were added.
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void addParams(ArrayList<NameValuePair> mParams) {
		if (this.mParams == null) {
			this.mParams = new ArrayList<NameValuePair>();
		}
		// The given list replaces any fields added before, and later additions go into the
		// caller's list.
		this.mParams = mParams;
	}

	public void setHeaderMap(HashMap<String, String> headerMap) {
		this.headerMap = headerMap;
	}

	/**
	 * Returns the whole body as one String. Any status code is accepted, since the status is never
	 * checked here.
	 */
	public String doGet(String url) throws ClientProtocolException, IOException, ConnectTimeoutException, SocketTimeoutException, RuntimeException,
			HttpHostConnectException {
		BufferedReader br = null;
		InputStream is = null;
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(url);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpGet.setHeader(key, headerMap.get(key));
			}
		}
		String result = null;
		try {
			HttpResponse resp = mHttpClient.execute(httpGet, localContext);
			HttpEntity entity = resp.getEntity();
			is = entity.getContent();

			// No charset is given, so the body is decoded with the platform default charset.
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line breaks, so a body "a\nb" comes back as "ab".
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
		} finally {
			try {
				// Clearing the client here, on success or failure, is what limits the instance to
				// one request.
				mHttpClient = null;
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the open response stream; the caller must read and close it, and nothing here closes
	 * it.
	 */
	public InputStream doGetInputStream(String url) throws ClientProtocolException, IOException, ConnectTimeoutException, SocketTimeoutException,
			RuntimeException, HttpHostConnectException {
		BufferedReader br = null;
		InputStream is = null;
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(url);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpGet.setHeader(key, headerMap.get(key));
			}
		}
		try {
			HttpResponse resp = mHttpClient.execute(httpGet, localContext);
			HttpEntity entity = resp.getEntity();
			is = entity.getContent();
		} finally {
			try {
				mHttpClient = null;
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return is;
	}

	/**
	 * Returns the response only for status codes up to 300; for a higher code the body is drained
	 * and null comes back.
	 */
	public HttpResponse doGetReturnHttpResponse(String url) throws ClientProtocolException, IOException, ConnectTimeoutException, SocketTimeoutException,
			RuntimeException, HttpHostConnectException {
		HttpResponse response = null;
		HttpGet httpGet = new HttpGet(url);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpGet.setHeader(key, headerMap.get(key));
			}
		}
		try {
			response = mHttpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// 300 itself passes, while 301 and up give null. Because redirects are off, a 302
			// reaches this check and yields null.
			if (statusCode > 300) {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				response = null;
			}

		} finally {
			mHttpClient = null;
		}
		return response;

	}

	public HttpEntity doGetReturnHttpEntity(String url) throws ClientProtocolException, IOException, ConnectTimeoutException, SocketTimeoutException,
			RuntimeException, HttpHostConnectException {
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(url);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpGet.setHeader(key, headerMap.get(key));
			}
		}

		// This is set after the custom headers, so it replaces any Connection header the caller
		// gave.
		httpGet.setHeader("Connection", "close");
		HttpEntity resEntity = null;
		try {
			HttpResponse response = mHttpClient.execute(httpGet, localContext);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode > 300) {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				return null;
			}
			resEntity = response.getEntity();
		} finally {
			mHttpClient = null;
		}
		return resEntity;

	}

	/**
	 * Posts the stored form fields, or an empty body if none were added, and returns the reply as
	 * a String with line breaks removed.
	 */
	public String doPost(String url) throws ConnectTimeoutException, SocketTimeoutException, ClientProtocolException, IOException, RuntimeException,
			HttpHostConnectException {
		String returnStr = "";
		BufferedReader br = null;
		InputStream is = null;
		HttpPost httpPost = new HttpPost(url);

		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpPost.setHeader(key, headerMap.get(key));
			}

		}
		try {
			if (mParams != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			}
			HttpResponse resp = mHttpClient.execute(httpPost);
			HttpEntity entity = resp.getEntity();
			is = entity.getContent();
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			returnStr = sb.toString();
		} finally {
			try {
				mHttpClient = null;
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				// Unlike the GET and byte-array variants, a failure while closing the reader is
				// passed on to the caller.
				throw e;
			}
		}
		return returnStr;
	}

	/**
	 * Posts data as application/octet-stream and returns the open reply stream, which the caller
	 * must close.
	 */
	public InputStream doPostInputStream(byte[] data, String servletPath) throws ClientProtocolException, IOException, ConnectTimeoutException,
			SocketTimeoutException, RuntimeException, HttpHostConnectException {
		InputStream is = null;

		HttpPost httpPost = new HttpPost(servletPath);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpPost.setHeader(key, headerMap.get(key));
			}
		}
		ByteArrayEntity baEntity = new ByteArrayEntity(data);
		baEntity.setContentType("application/octet-stream");
		httpPost.setEntity(baEntity);
		try {

			HttpResponse resp = mHttpClient.execute(httpPost);
			HttpEntity entity = resp.getEntity();
			is = entity.getContent();
		} finally {
			mHttpClient = null;
		}
		return is;
	}

	/**
	 * Same octet-stream post as doPostInputStream, but the reply is read fully into a String with
	 * line breaks removed.
	 */
	public String doPost(byte[] data, String servletPath) throws ClientProtocolException, IOException, ConnectTimeoutException, SocketTimeoutException,
			RuntimeException, HttpHostConnectException {
		String returnStr = "";
		HttpPost httpPost = new HttpPost(servletPath);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpPost.setHeader(key, headerMap.get(key));
			}
		}
		ByteArrayEntity baEntity = new ByteArrayEntity(data);
		baEntity.setContentType("application/octet-stream");
		httpPost.setEntity(baEntity);
		BufferedReader br = null;
		try {
			HttpResponse resp = mHttpClient.execute(httpPost);
			HttpEntity entity = resp.getEntity();
			// The reader is closed in the finally block, also when reading the body fails.
			InputStream is = entity.getContent();

			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			returnStr = sb.toString();
		} finally {
			try {
				mHttpClient = null;
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnStr;
	}

	/**
	 * Returns the reply entity without checking its status; the caller must read or consume it.
	 */
	public HttpEntity doPostReturnHttpEntity(String url) throws ClientProtocolException, IOException, ConnectTimeoutException, SocketTimeoutException,
			RuntimeException, HttpHostConnectException {
		HttpEntity entity = null;
		HttpPost httpPost = new HttpPost(url);
		if (headerMap != null) {
			for (String key : headerMap.keySet()) {
				httpPost.setHeader(key, headerMap.get(key));
			}
		}
		try {
			if (mParams != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			}
			HttpResponse resp = mHttpClient.execute(httpPost);
			entity = resp.getEntity();
		} finally {
			mHttpClient = null;
		}
		return entity;
	}

	private HttpClient getHttpClient() {
		HttpClient customerHttpClient = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts come from the constructor, so the three-argument constructor must set them
		// before this call.
		HttpConnectionParams.setConnectionTimeout(httpParameters, this.mConnectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, this.mSoTimeout);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

		// With redirects off, 3xx replies come back to the caller instead of being followed.
		HttpClientParams.setRedirecting(httpParameters, false);
		HttpProtocolParams.setUserAgent(httpParameters, getUserAgent());
		customerHttpClient = new DefaultHttpClient(httpParameters);

		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// The preferred APN is read only when wifi is disabled, so a wifi device that is not
		// connected gets no proxy.
		if (!wifiManager.isWifiEnabled()) {
			// Without wifi, use the proxy of the preferred mobile APN if one is set
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor mCursor = null;
			try {
				mCursor = mContext.getContentResolver().query(uri, null, null, null, null);
				if (mCursor != null && mCursor.moveToFirst()) {
					String proxyStr = mCursor.getString(mCursor.getColumnIndex("proxy"));
					// A blank or null proxy column means no proxy is set, and the client connects
					// directly.
					if ((proxyStr != null) && (proxyStr.trim().length() > 0)) {
						// Port is read as an int, so a blank port column gives 0 in the HttpHost.
						int port = mCursor.getInt(mCursor.getColumnIndex("port"));
						HttpHost proxy = new HttpHost(proxyStr, port);
						customerHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}
			} catch (Exception e) {
				// Errors while reading the APN table, such as a missing permission, are printed,
				// and the client is returned without a proxy.
				e.printStackTrace();
			} finally {
				if (mCursor != null)
					mCursor.close();

			}
		}

		return customerHttpClient;
	}

	/**
	 * Uses the JVM's http.agent property; the result can be null if the property is unset, and is
	 * "" if reading it throws.
	 */
	private String getUserAgent() {
		String userAgent = "";
		try {
			userAgent = System.getProperty("http.agent");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userAgent;
	}
}
