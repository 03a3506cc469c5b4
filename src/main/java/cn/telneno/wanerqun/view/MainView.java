/*
 * Hosts a WebView that shows a local HTML app and lets that page call native features, including
 * dialing, saving account data, the camera, the layer type and weekly alarm reminders. At startup,
 * showLaunch waits two seconds and then starts PreparePackageTask. That task creates the working
 * folders, copies the www assets into the files directory when needed, and asks the main-thread
 * handler to load app.html. Background work and callbacks reach the UI only by posting MSG_* codes
 * to the shared handler. Pages signal native code by navigating to "native-call:" URLs, and
 * selected image URLs are served from the APK assets.
 */
package cn.telneno.wanerqun.view;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.telneno.common.activity.BaseActivity;
import cn.telneno.common.http.BaseHttpDao;
import cn.telneno.common.util.PackageManager;
import cn.telneno.common.view.BaseView;
import cn.telneno.wanerqun.MainActivity;
import cn.telneno.wanerqun.R;
import cn.telneno.wanerqun.http.dao.PaymentDao;
import cn.telneno.wanerqun.http.dto.PaymentDto;
import cn.telneno.wanerqun.http.dto.VersionDto;
import cn.telneno.wanerqun.receiver.Alarmreceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainView extends BaseView implements View.OnClickListener {

	public MediaPlayer mediaPlayer;

	public boolean isLoginIM = false;

	// 控制视图使用
	private RelativeLayout showLayout = null;
	private ImageView launchImage = null;
	private ProgressBar spinner = null;

	protected int layerType = View.LAYER_TYPE_SOFTWARE;

	protected String mergedScript = "";

	// 资源管理使用
	private Handler handler = null;
	private Handler httpEndHandler = null;

	// 资源目录
	private final static String SP_PACK_FILE = "pack_file"; // 用于存储目录打包状
	/**
	 * Any non-empty value stored under this key in the SP_PACK_FILE preferences means the www
	 * folder has already been filled once; setPackOver stores "1".
	 */
	private final static String SP_PACK_OVER_KEY = "pack_over_flag"; // 目录打包完成
	private String wwwDirPath = ""; // 内存程序内需打开的html文件根目路
	private String downloadDirPath = ""; // 程序内缓存的zip压缩包目路
	private String tempDirPath = "";// 程序内缓存的js目录
	private String pathContentsRoot = ""; // 启动绝对路径根目录
	private String pathHomeHtml = ""; // 启动绝对路径根目 加/app.html
	private String localDataRootPath = ""; // shared目录 不需要修改

	private String packageName = ""; // 程序内缓存的zip压缩包包名

	/**
	 * Static so that reloadPage and goPage can reach it without an instance; they need initView to
	 * have run first, and they use the WebView of whichever instance called initView last.
	 */
	private static WebView webView = null;
	/**
	 * Non-null only while a preparation task is running; perparePackage checks it to avoid
	 * starting a second task, and onPostExecute clears it.
	 */
	private PreparePackageTask preparePackageTask = null;
	// 下载升级使用
	private static final int MSG_PREPARE_PACKAGE = 0X0001;
	private static final int MSG_PREPARE_PACKAGE_OVER = 0X0002;
	private static final int MSG_SHOW_ERROR_MSG = 0X0003;
	private static final int MSG_LOAD_HOMEPAGE = 0X0004;
	private static final int MSG_DL_PACKAGE = 0X0005;
	private static final int MSG_REMOVE_LAUNCH = 0X0006;
	private static final int MSG_NETWORK_RETRY = 0X0007;
	private static final int MSG_PREPARE_PACKAGE_FAIL = 0X0008;
	

	private VersionDto versionDto = null;

	// 系统提醒的定义
	private static final int D_NOTIFICATION_REPEAT_SUN = 1;
	/**
	 * These values, from SUN as 1 up to SAT as 7, follow the Calendar.DAY_OF_WEEK numbering, which
	 * is the same dayOfWeek numbering that addNotification passes to _addNotificationsWithNid.
	 */
	private static final int D_NOTIFICATION_REPEAT_MON = 2;
	private static final int D_NOTIFICATION_REPEAT_TUS = 3;
	private static final int D_NOTIFICATION_REPEAT_WED = 4;
	private static final int D_NOTIFICATION_REPEAT_THU = 5;
	private static final int D_NOTIFICATION_REPEAT_FRI = 6;
	private static final int D_NOTIFICATION_REPEAT_SAT = 7;

	public MainView(BaseActivity parent, RelativeLayout viewLayout) {
		super(parent, viewLayout);

		// 子线程通知主线程消息
		handler = new Handler() {
			// Runs on the thread that created the view, so the preparation task and the download
			// callback post these codes here instead of touching views themselves.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PREPARE_PACKAGE:
					perparePackage();
					break;
				case MSG_PREPARE_PACKAGE_OVER:
					setPackOver();
					break;
				case MSG_SHOW_ERROR_MSG:
					Toast.makeText(MainView.this.parent, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case MSG_LOAD_HOMEPAGE:
					loadHomePage();
					break;
				case MSG_DL_PACKAGE:
					startDownloadPackage();
					break;
				case MSG_REMOVE_LAUNCH:
					// 隐藏启动图
					hideLauch();
					break;
				case MSG_NETWORK_RETRY:
					// 网络断开提示
					AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this.parent);
					builder.setMessage("无法连接服务器，请检查网络状态后重试!");
					builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retrying goes through the same guard as startup, so a retry while a
							// task is still running does nothing.
							perparePackage();
						}
					});
					builder.create().show();
					break;
				case MSG_PREPARE_PACKAGE_FAIL:
					hideSpinner();
					break;
				default:
					break;
				}
			}
		};
		// 异步任务本部完成的通知
		httpEndHandler = new Handler() {
			// Code 1 with request id 1 is treated as a finished payment, and the object is cast to
			// PaymentDao on that basis. A non-null PaymentDto means success, and the page's
			// NativePaymentHandler.endPayment is then called with the user and product ids.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					BaseHttpDao baseDao = (BaseHttpDao) msg.obj;
					if (baseDao.getRequestId() == 1) {
						// 支付的请求，跳转到网页执行其他操作
						PaymentDao paymentDao = (PaymentDao) baseDao;
						PaymentDto paymentDto = paymentDao.getPaymentDto();
						if (paymentDto != null) {

							if (webView != null) {
								// 发消息到html执行后续
								String scriptAction = "javascript:try {NativePaymentHandler.endPayment('" + paymentDao.getUserId()
										+ "', '" + paymentDao.getProductId() + "');}catch(e){};";
								webView.loadUrl(scriptAction);
							}
							// 提示
							Toast.makeText(MainView.this.parent, "购买成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MainView.this.parent, "购买失败，请联系客服", Toast.LENGTH_SHORT).show();
						}
					}
				default:
					break;
				}
			}
		};
	}

	/**
	 * Discription:初始化视图
	 * 
	 */
	public void initView() {

		// The WebView stays GONE until loadHomePage shows it, so the launch image and spinner are
		// what the user sees while the package is prepared.
		launchImage = (ImageView) viewLayout.findViewById(R.id.launch_img);
		spinner = (ProgressBar) viewLayout.findViewById(R.id.spinner);
		spinner.setIndeterminate(false);

		// loading WebView
		webView = (WebView) viewLayout.findViewById(R.id.webview);
		webView.requestFocus();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + webView.getContext().getPackageName() + "/databases/");
		// LOAD_NO_CACHE makes each load read the local files again, so content freshly copied or
		// unzipped into the www folder is picked up.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// This software default applies only until loadHomePage replaces it with the layer type
		// stored in the activity's hardwareHandler.
		webView.setLayerType(layerType, null);
		// Delegate
		webView.setWebViewClient(new WebViewDelegate());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setVisibility(View.GONE);

	}

	class MyWebChromeClient extends WebChromeClient {
		/**
		 * Returning true marks the console message as handled after it has been logged with its
		 * source file and line.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.d("CONSOLE", String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()));
			return true;
		}

		// 对应js提示
		public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
			// The dialog can't be cancelled, so the only way out is OK, which calls
			// result.confirm() and unblocks the page's alert() call. Returning true tells the
			// WebView not to show its own dialog.
			new AlertDialog.Builder(MainView.this.parent).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
			return true;
		}

		/**
		 * The callback is parked on MainActivity so the activity result for FILECHOOSER_RESULTCODE
		 * can hand the chosen file back to the page; only image types are offered.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			((MainActivity) MainView.this.parent).mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			MainView.this.parent.startActivityForResult(Intent.createChooser(i, "File Chooser"), MainActivity.FILECHOOSER_RESULTCODE);
		}

	}

	/**
	 * Discription:webView代理类监听js的处理
	 */
	public class WebViewDelegate extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * After each page finishes, a "android" class is added to the body so the page's CSS can
		 * target this platform. The try/catch keeps pages without a $ function from raising an
		 * error, and the launch image is hidden one second later.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			String js = "try{$('body').addClass('android');}catch(e){}";
			Log.e("test", "js:" + js);
			// 渲染js
			webView.loadUrl("javascript:" + js);

			// 1s后关闭开启图
			handler.sendEmptyMessageDelayed(MSG_REMOVE_LAUNCH, 1 * 1000);

		}

		/**
		 * Bridge for page-to-native calls. A URL such as "native-call:x#iOS#phone#iOS#call@123" is
		 * decoded and split on "#iOS#", which gives name "phone" and params ["call","123"]. The
		 * limit -1 keeps empty trailing parts, and params are split on "@". Returning true stops
		 * the WebView from navigating. If decoding fails, requestUrl stays empty, so the URL goes
		 * to the default handling.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean res = true;
			String requestUrl = "";
			try {
				requestUrl = URLDecoder.decode(url, "UTF-8");
			} catch (Exception e) {
			}
			if (requestUrl.startsWith("native-call:")) {
				String[] data = requestUrl.split("#iOS#", -1);
				String name = data[1];
				String params = data.length > 2 ? data[2] : null;
				String[] paramArr = new String[0];
				if (params != null && params.length() > 0) {
					paramArr = params.split("@");
				}
				if (!name.equals("preload")) {
					jsCallHandler(view, name, paramArr);
				}
			} else {
				res = super.shouldOverrideUrlLoading(view, url);
			}

			return res;
		}

		/**
		 * When a URL contains the static or app image marker, the text after the last marker is
		 * appended to that marker and opened as an asset path. For example, ".../MARKER/a/b.png"
		 * becomes the asset "MARKER/a/b.png". The whole file is buffered into memory and returned.
		 * A null result at the end lets the WebView load the URL normally.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse wrs = null;
			if (url.indexOf(MainActivity.D_STATIC_IMG) != -1) {
				String[] strArray = url.split(MainActivity.D_STATIC_IMG);
				if (strArray.length <= 1) {
					Log.e("test", "invalid path");
				} else {
					InputStream is = null;
					try {
						AssetManager manager = MainView.this.parent.getAssets();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						is = manager.open(MainActivity.D_STATIC_IMG + strArray[strArray.length - 1]);
						byte[] buffer = new byte[10240];
						int bufferLen = -1;
						boolean isEnd = false;
						while (!isEnd) {
							bufferLen = is.read(buffer);
							if (bufferLen == -1) {
								isEnd = true;
							} else {
								bos.write(buffer, 0, bufferLen);
							}
						}
						ByteArrayInputStream resIs = new ByteArrayInputStream(bos.toByteArray());
						wrs = new WebResourceResponse("image/*", "base64", resIs);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
							}
						}
					}
				}
			} else if (url.indexOf(MainActivity.D_APP_IMG) != -1) {
				// Same steps as the static-image branch, but keyed on the app image marker.
				String[] strArray = url.split(MainActivity.D_APP_IMG);
				if (strArray.length <= 1) {
					Log.e("test", "invalid path");
				} else {
					InputStream is = null;
					try {
						AssetManager manager = MainView.this.parent.getAssets();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						is = manager.open(MainActivity.D_APP_IMG + strArray[strArray.length - 1]);
						byte[] buffer = new byte[10240];
						int bufferLen = -1;
						boolean isEnd = false;
						while (!isEnd) {
							bufferLen = is.read(buffer);
							if (bufferLen == -1) {
								isEnd = true;
							} else {
								bos.write(buffer, 0, bufferLen);
							}
						}
						ByteArrayInputStream resIs = new ByteArrayInputStream(bos.toByteArray());
						wrs = new WebResourceResponse("image/*", "base64", resIs);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}

			// 不存在，返回家在网络上的对应文件
			if (wrs == null) {
				wrs = super.shouldInterceptRequest(view, url);
			}
			return wrs;
		}

		private boolean fileIsExists(String filePath) {
			boolean res = false;
			try {
				File f = new File(filePath);
				if (f.exists()) {
					res = true;
				}
			} catch (Exception e) {
			}
			return res;
		}

		/**
		 * 
		 * Discription:处理js的方法调用请求
		 * 
		 * 
		 * @param cmd
		 *            方法名称
		 * @param params
		 *            参数列表
		 */
		private void jsCallHandler(WebView view, String cmd, String[] params) {
			// Dispatches the command names decoded from a native-call URL. Each branch checks the
			// exact parameter count it needs and ignores the call otherwise.
			if (cmd.equals("exit")) {
				System.exit(0);
			} else if (cmd.equals("upgrade")) {
			} else if (cmd.equals("payment")) {
				if (params.length > 0 && params[0].equals("start") && params.length == 3) {
					// 开始支付的逻辑
					String action = params[1];
					String extra = params[2];
				}
			} else if (cmd.equals("hardware")) {
				if (params.length == 1) {
					String functionParam = params[0];
					// An unparseable value leaves 0, which is LAYER_TYPE_NONE, so that call falls
					// into the software branch below.
					int functionParamIntValue = 0;
					try {
						functionParamIntValue = Integer.parseInt(functionParam);
					} catch (Exception e) {
					}
					if (webView.getLayerType() != functionParamIntValue) {
						// The stored string is the layer constant that loadHomePage applies on the
						// next start. A request for hardware (2) stores "0" and uses
						// LAYER_TYPE_NONE. Any other differing value stores "1" and uses
						// LAYER_TYPE_SOFTWARE.
						if (functionParamIntValue == WebView.LAYER_TYPE_HARDWARE) {
							((MainActivity) MainView.this.parent).hardwareHandler.setLayoutType("0");
							webView.setLayerType(WebView.LAYER_TYPE_NONE, null);
						} else {
							((MainActivity) MainView.this.parent).hardwareHandler.setLayoutType("1");
							webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
						}
					}
				}
			} else if (cmd.equals("preload")) {

			} else if (cmd.equals("phone")) {
				if (params.length == 2) {
					// 开始拨打电话的逻辑
					String action = params[0];
					String functionParam = params[1];
					doCallPhont(functionParam);
				}
			} else if (cmd.equals("sync")) {
				// 同步账号信息
				if (params.length >= 2) {
					String uid = params[0];
					String token = params[1];
					SharedPreferences userInfo = MainView.this.parent.getSharedPreferences(MainActivity.SHARE_PREFERENCES_USERINFO, Context.MODE_PRIVATE);
					// 账号密码
					if (params.length == 3) {
						String impassword = params[2];
						userInfo.edit().putString("uid", uid).putString("token", token).putString("impassword", impassword).commit();
					} else {
						userInfo.edit().putString("uid", uid).putString("token", token).commit();
					}
				}

			} else if (cmd.equals("photo")) {
				((MainActivity) parent).startCamera();
			} else if (cmd.equals("addNotification")) {
				// 添加或者更新localNotificatin
				// 处理参数
				if (params.length == 8 || params.length == 7) {
					String nid = params[0];
					String message = params[1];
					int repeat = Integer.parseInt(params[2]);
					// 最多五个
					String[] timeList = new String[5];
					timeList[0] = params[3];
					timeList[1] = params[4];
					timeList[2] = params[5];
					timeList[3] = params[6];
					if (params.length == 7) {
						timeList[4] = " ";
					} else {
						timeList[4] = params[7];
					}
					addNotification(nid, message, repeat, timeList);
				}

			} else if (cmd.equals("deleteNotification")) {
				// 删除localnotification
				if (params.length == 2) {
					String nid = params[0];
					String message = params[1];
					_clearNotificationWithNid(nid, message);
				}
			}
		}

	}

	public static void reloadPage() {
		webView.reload();
	}

	@Override
	public void onClick(View view) {
		// The view must carry a non-null tag. "btCapture" schedules a test reminder with repeat
		// 16, which is Thursday only, at five times.
		String tag = view.getTag().toString();

		if ("btCapture".equals(tag)) {
			addNotification("test", "notification", 16,
					new String[] { "10:05:00", "10:07:00", "10:09:00", "10:11:00", "10:13:00" });
		}
	}

	public void endPay(String userId, String billingIndex) {
		// 发消息到html执行后续
		String scriptAction = "javascript:try {NativePaymentHandler.endPayment('" + userId + "', '" + billingIndex + "');}catch(e){};";
		webView.loadUrl(scriptAction);
	}

	public static void goPage(String hash) {
		// 发消息到html执行后续
		String scriptAction = "javascript:try {location.hash=" + hash + ";}catch(e){};";
		webView.loadUrl(scriptAction);
	}

	public void showLaunch() {
		launchImage.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		spinner.setProgress(0); // ios的特点，开始显示状态
		// 检查包是否解压出来
		handler.sendEmptyMessageDelayed(MSG_PREPARE_PACKAGE, 2000);
	}

	public void hideLauch() {
		launchImage.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
	}

	public void hideSpinner() {
		spinner.setVisibility(View.GONE);
	}

	private class PreparePackageTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs off the main thread. It stores the folder paths in fields and posts
		 * MSG_LOAD_HOMEPAGE before returning, so loadHomePage reads pathHomeHtml only after these
		 * writes. The www assets are copied when app.html is missing from the files directory or
		 * the pack flag is not yet set.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = true;
			String cacheFolderPath = parent.getCacheDir().getAbsolutePath() + "/";
			String fileFolderPath = parent.getFilesDir().getAbsolutePath() + "/";
			// 内存目录存在性
			wwwDirPath = fileFolderPath + MainActivity.D_PATH_WWW_ROOT;
			createFolder(wwwDirPath);
			// 缓存目录存在性
			downloadDirPath = cacheFolderPath + MainActivity.D_PATH_PACKAGE_ROOT;
			createFolder(downloadDirPath);
			// 缓存目录存在性
			tempDirPath = cacheFolderPath + MainActivity.D_PATH_PACKAGE_TEMP;
			createFolder(tempDirPath);
			String localHtmlPath = wwwDirPath + "/app.html";
			String assetsHtmlPath = "www/app.html";
			// copy 文件到根目录
			if (isFileExist(localHtmlPath) && isPackOver()) {
				// 内存目录已经存在，判断是否需要升级程序
			} else {
				((MainActivity) parent).copyAssetFilesToPath(MainActivity.D_PATH_WWW_ROOT, fileFolderPath, true);
			}
			// 指向内存目录的版本信息
			try {
				// Reads the version line of the copied app.html, then of the bundled one. Each
				// read is wrapped in its own try, so a missing file only logs a stack trace.
				FileInputStream fs = new FileInputStream(new File(localHtmlPath));
				getVersionInfoFromHtml(fs);
				fs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// 指向assets目录的版本信息
				InputStream is = parent.getAssets().open(assetsHtmlPath);
				getVersionInfoFromHtml(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 直接load本地的html了，并且不需要zip包了

			// 打开开始页
			pathContentsRoot = wwwDirPath;
			pathHomeHtml = wwwDirPath + "/app.html";
			handler.sendEmptyMessage(MSG_LOAD_HOMEPAGE);
			return res;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Clearing the task reference first lets a later perparePackage start a new run. Success
		 * posts MSG_PREPARE_PACKAGE_OVER, which sets the pack flag so later starts skip the asset
		 * copy.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			preparePackageTask = null;
			if (result) {
				handler.sendEmptyMessage(MSG_PREPARE_PACKAGE_OVER);
			} else {
				// 显示必须重头启动
				handler.sendEmptyMessage(MSG_PREPARE_PACKAGE_FAIL);
			}
		}
	}

	public boolean isPreparePackageTaskRun() {
		return preparePackageTask != null;
	}

	/**
	 * Starts the task only when none is running, which makes repeated retry taps harmless.
	 */
	private void perparePackage() {
		if (preparePackageTask == null) {
			preparePackageTask = new PreparePackageTask();
			preparePackageTask.execute();

		}
	}

	/**
	 * 
	 * Discription:清楚全部内容提供者的全部存储内容
	 * 
	 * 
	 * 
	 */
	private void clearPackOver() {
		// Clears every key in the SP_PACK_FILE preferences, not just the pack flag.
		SharedPreferences sp = parent.getSharedPreferences(SP_PACK_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * 
	 * Discription:升级包是否完成覆盖
	 * 
	 * @return
	 * 
	 */
	private boolean isPackOver() {
		SharedPreferences sp = parent.getSharedPreferences(SP_PACK_FILE, Context.MODE_PRIVATE);
		String packOverFlg = sp.getString(SP_PACK_OVER_KEY, "");
		return !packOverFlg.equals("");
	}

	/***
	 * 
	 * Discription:标记升级包已完成覆盖
	 * 
	 */
	private void setPackOver() {
		SharedPreferences sp = parent.getSharedPreferences(SP_PACK_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SP_PACK_OVER_KEY, "1");
		editor.commit();
	}

	/**
	 * 
	 * Discription:检查文件夹存在性，不存在时创建
	 * 
	 * @param path
	 * 
	 */
	private void createFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.mkdirs();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * Discription:检查文件是否存在
	 * 
	 * @param path
	 * 
	 */
	private boolean isFileExist(String path) {
		boolean res = false;
		File file = new File(path);
		if (file.exists()) {
			res = true;
		}

		return res;
	}

	/**
	 * Takes the text between the first and the last double quote on the second line. For example,
	 * a second line of <!-- version="1.2.0" --> gives "1.2.0". If no quote is found, the result is
	 * "0".
	 */
	private String getVersionInfoFromHtml(InputStream is) {
		String versionNo = "0";
		DataInputStream dataIs = new DataInputStream(is);
		String versionString = "";
		try {
			// 假定版本信息在第二行
			dataIs.readLine();
			versionString = dataIs.readLine();
		} catch (Exception e) {

		}
		int startPos = versionString.indexOf("\"");
		int endPos = versionString.lastIndexOf("\"");
		if (startPos != -1 && endPos != -1) {
			versionNo = versionString.substring(startPos + 1, endPos);
		}
		return versionNo;
	}

	// 异步任务用于通知主线程错误消息
	private void sendErrorMsg(String msg) {
		// Lets background code show a Toast by posting the text to the main-thread handler.
		Message message = new Message();
		message.what = MSG_SHOW_ERROR_MSG;
		message.obj = msg;
		handler.sendMessage(message);
	}

	// 打开winIphone的htmlweb主页面
	private void loadHomePage() {
		// The "FIRST" flag is cleared before the load, so only the first launch opens app.html at
		// the "#welcome" fragment. The stored layer string ("0" or "1") is parsed straight into a
		// View layer type.
		localDataRootPath = pathContentsRoot + "/data";
		String startFilePath = pathHomeHtml;
		webView.setVisibility(View.VISIBLE);
		int layoutType = Integer.parseInt(((MainActivity) parent).hardwareHandler.getLayoutType());
		webView.setLayerType(layoutType, null);
		SharedPreferences setting = parent.getSharedPreferences(MainActivity.SHARE_APP_FIRST, Context.MODE_PRIVATE);
		Boolean user_first = setting.getBoolean("FIRST", true);
		// 是否要滚动到欢迎页
		if (user_first) {// 第一次
			setting.edit().putBoolean("FIRST", false).commit();
			webView.loadUrl("file://" + startFilePath + "#welcome");
		} else {
			webView.loadUrl("file://" + startFilePath);
		}
	}

	// 内置解释程序实现
	private boolean unZipPackageFile(String srcPath, String destPath) {
		// Extracts every entry under destPath and creates parent folders as needed. An entry whose
		// canonical path falls outside destPath, such as "../x", is skipped. Any exception stops
		// the extraction and makes the method return false, and files already written stay in
		// place.
		boolean res = true;
		@SuppressWarnings("resource")
		ZipFile zfile;
		try {
			zfile = new ZipFile(srcPath);
			String destCanonicalPath = new File(destPath).getCanonicalPath();

			Enumeration<? extends ZipEntry> zList = zfile.entries(); // 得到zip包中的子文件

			ZipEntry ze = null;
			byte[] buf = new byte[1024];

			while (zList.hasMoreElements()) {
				ze = zList.nextElement(); // 遍历每个子文件

				if (ze.isDirectory()) {
					String dirstr = destPath + "/" + ze.getName();
					File file = new File(dirstr);
					if (isInsideFolder(file, destCanonicalPath) && !file.exists()) {
						file.mkdirs();
					}
					continue;
				}
				String name = ze.getName();

				File outputFile = new File(destPath + "/" + name);
				if (!isInsideFolder(outputFile, destCanonicalPath)) {
					continue;
				}
				String outputPath = outputFile.getCanonicalPath();

				// The final path segment is cut off so that only the parent folder is created;
				// suffix is always non-null, so the cut always happens.
				String suffix = outputPath.substring(outputPath.lastIndexOf("/") + 1);
				if (suffix != null) {
					outputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));

				}
				File outputDir = new File(outputPath);
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}
				OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));
				InputStream is = new BufferedInputStream(zfile.getInputStream(ze));

				// read contents of current file
				int readLen = 0;
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}
				is.close();
				os.close();
			}
			zfile.close();
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Comparing with the folder path plus a separator means a sibling such as "/a/www2" is not
	 * counted as inside "/a/www".
	 */
	private boolean isInsideFolder(File file, String folderCanonicalPath) throws IOException {
		String filePath = file.getCanonicalPath();
		return filePath.equals(folderCanonicalPath) || filePath.startsWith(folderCanonicalPath + File.separator);
	}

	/**
	 * Off Wi-Fi, the user must confirm the download, and choosing cancel ends the whole process.
	 * Every retry comes back through here, so the Wi-Fi check runs again each time.
	 */
	private void startDownloadPackage() {
		// 当前网络V模式是否WIFI
		if (MainActivity.isWifi(parent)) {
			doDownloadPackage();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setMessage("您当前使用的不是Wifi环境，继续下载请点击确定按钮");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doDownloadPackage();
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			builder.create().show();
		}
	}

	// 升级管理的相关代码
	private void doDownloadPackage() {
		// The package is downloaded into downloadDirPath and unzipped over the www folder. When
		// unzipping succeeds, the home page loads again. When unzipping fails or the download
		// errors, MSG_DL_PACKAGE is posted one second later, so this repeats until it succeeds. If
		// the downloaded file is not present, nothing happens.
		Toast.makeText(parent, "更新时请不要让屏幕熄灭并且保持网络畅通！", Toast.LENGTH_LONG).show();

		// 新建升级管理器类，并初始化
		PackageManager mgr = new PackageManager(parent, this);
		// 升级包检查的接口
		String downloadUrl = "http://update.example/index.php?r=version/download?packagename=" + packageName + "&p=" + 1 + "&a=2";
		mgr.setDownloadInfo(downloadUrl, packageName, downloadDirPath);
		mgr.setEndHandler(new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PackageManager.MSG_DOWN_OVER:
					// 解压包解释
					String packagePath = downloadDirPath + "/" + packageName;
					File packageFile = new File(packagePath);
					if (packageFile.isFile() && packageFile.exists()) {
						// 解压包到内存目录
						boolean res = unZipPackageFile(packagePath, wwwDirPath);
						if (res) {
							pathContentsRoot = wwwDirPath;
							pathHomeHtml = wwwDirPath + "/app.html";
							handler.sendEmptyMessage(MSG_LOAD_HOMEPAGE);
						} else {
							Toast.makeText(parent, "下载升级内容失败，更新时请不要让屏幕熄灭并且保持网络畅通！自动重试中！", Toast.LENGTH_LONG).show();
							handler.sendEmptyMessageDelayed(MSG_DL_PACKAGE, 1 * 1000);
						}
					}
					break;
				case PackageManager.MSG_DOWN_ERROR:
					Toast.makeText(parent, "下载升级内容失败，更新时请不要让屏幕熄灭并且保持网络畅通！自动重试中！", Toast.LENGTH_LONG).show();
					handler.sendEmptyMessageDelayed(MSG_DL_PACKAGE, 1 * 1000);
					break;
				default:
					// 不需要进行升级处理
					break;
				}
			}
		});
		mgr.showDownloadDialog();
	}

	/**
	 * Copies the bundled www assets again, overwriting, only when versionDto is set and its
	 * copyAssets field equals "1"; in every other case this does nothing.
	 */
	public void doCopyAssets() {
		boolean force = false;
		if (versionDto != null) {
			// 推荐使用
			if ("1".equals(versionDto.copyAssets)) {
				force = true;
			}
		}
		if (force) {
			// 打开开始页
			String fileFolderPath = parent.getFilesDir().getAbsolutePath() + "/";
			((MainActivity) parent).copyAssetFilesToPath(MainActivity.D_PATH_WWW_ROOT, fileFolderPath, force);
		}

	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in, and the user still places the call.
	 */
	private void doCallPhont(String phoneNum) {
		// 用intent启动拨打电话
		Uri uri = Uri.parse("tel:" + phoneNum);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		parent.startActivity(intent);
	}

	/**
	 * Old alarms for this nid are cancelled first. Then the repeat bitmask is read from the top
	 * bit down: 128 is Sunday (1), 64 Saturday (7), 32 Friday (6), 16 Thursday (5), 8 Wednesday
	 * (4), 4 Tuesday (3) and 2 Monday (2). Each matched bit is subtracted. For example, 130 gives
	 * Sunday, then 2 remains and gives Monday. A value of exactly 1 matches every test, so all
	 * seven days are scheduled.
	 */
	private void addNotification(String nid, String message, int repeat, String[] timeList) {
		_clearNotificationWithNid(nid, message);
		// 设置提醒
		Date now = Calendar.getInstance().getTime();
		// 一,设置相应的提醒组

		// 二，小时与分钟
		// 星期天
		if (repeat == 1 || repeat >= 1 * 128) {
			_addNotificationsWithNid(nid, timeList, now, 1, message);
			if (repeat >= 1 * 128) {
				repeat = repeat - 1 * 128;
			}
		}
		// 星期六
		if (repeat == 1 || repeat >= 1 * 64) {
			_addNotificationsWithNid(nid, timeList, now, 7, message);
			if (repeat >= 1 * 64) {
				repeat = repeat - 1 * 64;
			}
		}
		// 星期五
		if (repeat == 1 || repeat >= 1 * 32) {
			_addNotificationsWithNid(nid, timeList, now, 6, message);
			if (repeat >= 1 * 32) {
				repeat = repeat - 1 * 32;
			}
		}
		// 星期四
		if (repeat == 1 || repeat >= 1 * 16) {
			_addNotificationsWithNid(nid, timeList, now, 5, message);
			if (repeat >= 1 * 16) {
				repeat = repeat - 1 * 16;
			}
		}
		// 星期三
		if (repeat == 1 || repeat >= 1 * 8) {
			_addNotificationsWithNid(nid, timeList, now, 4, message);
			if (repeat >= 1 * 8) {
				repeat = repeat - 1 * 8;
			}
		}
		// 星期二
		if (repeat == 1 || repeat >= 1 * 4) {
			_addNotificationsWithNid(nid, timeList, now, 3, message);
			if (repeat >= 1 * 4) {
				repeat = repeat - 1 * 4;
			}
		}
		// 星期一
		if (repeat == 1 || repeat >= 1 * 2) {
			_addNotificationsWithNid(nid, timeList, now, 2, message);
		}
	}

	/**
	 * The first time each entry occurs on dayOfWeek from now onward is found in seconds. For
	 * example, on Wednesday (4) at 15:00 with Monday (2) at 10:05, the gap today is -17700 s.
	 * Adding (2+7-4) days, which is 432000 s, gives 414300 s, landing on next Monday at 10:05. On
	 * the same weekday, a time already passed moves one week ahead. Entry i is stored under the
	 * key nid-day-i, with i starting at 1.
	 */
	private void _addNotificationsWithNid(String nid, String[] timeList, Date now, int dayOfWeek, String message) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		// 获取是周几
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		// 返回当前日期是某周的第几天
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		for (int i = 1; i <= timeList.length; i++) {
			String timeStr = timeList[i - 1];
			// The " " sentinel, or a time that can't be parsed, ends the list early, so later
			// entries are not scheduled.
			if (timeStr.equals(" ")) {
				// 空为终止
				break;
			}
			Date next = null;
			try {
				String nowDateStr = formatDate.format(now);
				next = format.parse(nowDateStr + " " + timeStr);
			} catch (Exception e) {
			}
			if (next == null) {
				break;
			}
			long timeInterval = (next.getTime() - now.getTime()) / 1000;
			if (weekday == dayOfWeek) {
				// 当天时间未过，继续
				// 时间偏移
				if (timeInterval <= 0) {
					timeInterval += 24 * 60 * 60 * 7;
				}
			} else {
				if (weekday > dayOfWeek) {
					timeInterval += (dayOfWeek + 7 - weekday) * 24 * 60 * 60;
				} else if (weekday < dayOfWeek) {
					timeInterval += (dayOfWeek - weekday) * 24 * 60 * 60;
				}
			}
			// 注意是毫秒偏移
			next.setTime(now.getTime() + timeInterval * 1000);
			_addNotificationWithKey(nid + "-" + dayOfWeek + "-" + i, next, message);
		}
	}

	/**
	 * Rebuilds all 7 × 5 keys that _addNotificationsWithNid can create and cancels each one.
	 * PendingIntent matching compares the action and component but not extras, so the message
	 * value does not affect which alarm is cancelled.
	 */
	private void _clearNotificationWithNid(String nid, String message) {
		for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {
			for (int i = 1; i <= 5; i++) {
				Intent newIntent = new Intent(parent, Alarmreceiver.class);
				newIntent.setAction("cn.telneno.wanerqun.receiver.Alarmreceiver.notification_" + nid + "-" + dayOfWeek + "-" + i);
				newIntent.putExtra("message", message);
				PendingIntent sender = PendingIntent.getBroadcast(parent, 0, newIntent, 0);
				// 去掉提醒
				AlarmManager am = (AlarmManager) parent.getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);
				Log.e("test", "clear alarm:" + "cn.telneno.wanerqun.receiver.Alarmreceiver.notification_" + nid + "-" + dayOfWeek + "-"
						+ i);
			}
		}
	}

	/**
	 * The action string is what makes each alarm distinct, since the request code is always 0. Any
	 * earlier alarm with the same key is cancelled before the weekly repeat is set.
	 */
	private void _addNotificationWithKey(String key, Date firstTime, String message) {
		Intent newIntent = new Intent(parent, Alarmreceiver.class);
		newIntent.setAction("cn.telneno.wanerqun.receiver.Alarmreceiver.notification_" + key);
		newIntent.putExtra("message", message);
		PendingIntent sender = PendingIntent.getBroadcast(parent, 0, newIntent, 0);
		// 去掉提醒
		AlarmManager am = (AlarmManager) parent.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// 1 周间隔为86400*1000*7
		long period = 86400 * 1000 * 7;
		// Schedule the alarm!
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime.getTime(), period, sender);
		Log.e("test", "set alarm:" + firstTime.toString());
	}

}
