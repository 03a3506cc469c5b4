/*
 * Hosts the app's one activity, which stacks full-screen views onto itself (a launch splash, a
 * main view and a photo confirmation view) and switches between them through messages posted to
 * one Handler. onCreate starts analytics, sets strict-mode policies, schedules a repeating
 * one-minute wakeup broadcast and builds that handler. onResume shows the splash on the first
 * resume; on later resumes it posts the message that removes the splash and, at most once an hour,
 * rebuilds the main view. Camera and file-chooser results come back through onActivityResult,
 * which shrinks the shot photo and opens the confirmation view. Helpers read Wi-Fi state, copy
 * bundled web assets into a directory and delete file trees.
 */
package cn.telneno.wanerqun;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import cn.telneno.common.activity.BaseActivity;
import cn.telneno.common.util.Const;
import cn.telneno.wanerqun.receiver.Alarmreceiver;
import cn.telneno.wanerqun.view.CaptureConfirmView;
import cn.telneno.wanerqun.view.LaunchView;
import cn.telneno.wanerqun.view.MainView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity {

    public static final String  D_STATIC_IMG            = "www/common/css/img";
    public static final String  D_PAYMENT_SALT          = "YOUR_PAYMENT_SALT";
    public static final String  D_ENCODE_STATIC_IMG     = "www/data/";
    public static final String  D_MATCH_KEY             = "/encode/data/";
    public static final String  D_APP_IMG               = "www/app/css/img";
    public static final String  D_YES_FLG               = "1";
    public static final String  D_NO_FLG                = "0";
    public static final int     D_USE_ENCODE_CACHE_FLG  = 1;
    public static final int     D_ENCODE_LEN            = 128;
    public static final String  D_ENCODE_KEY            = "YOUR_ENCODE_KEY";

    public static final String  SHARE_PREFERENCES_USERINFO  = "userinfo";
    public static final String  SHARE_APP_FIRST             = "first";
    
    public static final String  D_HTTP_BASE_URL         = "http://server.example";
    
    public static final String  D_HTTP_BASE_URL_1       = "http://server.example";
    public static final String  D_HTTP_BASE_URL_2       = "http://server.example";
    public static final String  D_HTTP_BASE_URL_3       = "http://server.example";
    public static final String  D_HTTP_BASE_URL_4       = "http://server.example";
    
    public static final String  D_PATH_WWW_ROOT         = "www";
    public static final String  D_PATH_PACKAGE_ROOT     = "package";
    public static final String  D_PATH_PACKAGE_TEMP     = "temp";
    public static final String  D_NATIVE_VER_NO         = "1.0.0";
    
    /**
     * Request codes given to startActivityForResult; onActivityResult switches on the result code
     * first and then on these.
     */
    public static final int     FILECHOOSER_RESULTCODE  = 1;
    public static final int     CAMERA_WITH_DATA        = 1001;
    
    /**
     * Message codes read by the Handler built in onCreate; every view change that follows a delay
     * goes through these.
     */
    public static final int     MSG_REMOVE_LAUNCHVIEW           = 1;
    public static final int     MSG_UPLOAD_CAPTURE_IMG_OVER     = 2;
    public static final int     MSG_SET_CAPTURE_IMG             = 3;

    /**
     * Static, so getMainView can hand it out without an instance; it stays set until
     * removeMainView clears it, even when a new instance of this activity is created.
     */
    private static MainView    mainView                = null;
    private LaunchView          launchView              = null;
    private CaptureConfirmView  confirmView             = null;
    /**
     * Wall-clock millis of the last main-view rebuild. Starting at 0 means the first
     * MSG_REMOVE_LAUNCHVIEW always rebuilds, because the current time minus 0 is far above one
     * hour.
     */
    private long                lastLaunchDate          = 0;
    private Handler             handler                 = null;
    
    /**
     * onActivityResult hands it the picked Uri, or null on cancel, and then drops it, so each
     * chooser request is answered once.
     */
    public ValueCallback<Uri>   mUploadMessage;
    
    /**
     * True from onPause until the next onResume.
     */
    public boolean         isPause           = false;
    public HardwareHandler hardwareHandler   = null;
    
    /**
     * Time of the first back press in the current exit window; 0 means no press yet.
     */
    private long           backPressFirstTime       = 0;
    public String          mobileUserId = "0";
    
    /**
     * True only until the first onResume, which uses it to choose between building the splash and
     * posting its removal.
     */
    private boolean firstStart = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化分析服务
        AVAnalytics.setAppChannel(Const.CHANNEL);
        // Initialization comes before trackAppOpened and enableCrashReport.
        AVOSCloud.initialize(this, Const.APPID,
                             Const.APPKEY);
        AVAnalytics.trackAppOpened(getIntent());
        AVAnalytics.enableCrashReport(this, true);
        
        // Disk and network access on the main thread is only logged, while a leaked SQLite object
        // kills the process through penaltyDeath.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                                                                        .penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
                                                                .build());
        
        getApplicationContext();
        // PendingIntent.getBroadcast with request code 0 and an equal intent yields a matching
        // PendingIntent, so the cancel below removes the alarm left by an earlier onCreate before
        // a new one is set.
        Intent mIntent = new Intent(this, Alarmreceiver.class);
        mIntent.setAction("cn.telneno.wanerqun.receiver.Alarmreceiver");

        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, mIntent,0);
        // 开始时间
        long firstime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 先取消已有的警报
        am.cancel(mPendingIntent);
        // Fires first at once, then every 60,000 ms of elapsed time, and wakes the device to
        // deliver the broadcast.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
                60 * 1000, mPendingIntent);// 1分钟

        hardwareHandler = new HardwareHandler(this);
        // Created on the main thread, so handleMessage runs on the UI thread, and every add or
        // remove of a view goes through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:break;
                    case MSG_REMOVE_LAUNCHVIEW:{
                        // 移除启动页
                        removeLaunchView();
                        // 判断启动页的显示控制
                        long nowDate = System.currentTimeMillis();
                        // Example: after a rebuild, a message 30 minutes later gives 1,800,000 ms,
                        // below 3,600,000, so only the splash goes. At 61 minutes the main view is
                        // torn down, rebuilt and told to show its launch content.
                        if (nowDate - lastLaunchDate > 60 * 60 * 1000) {
                            removeMainView();
                            showMainView();
                            // mainView is non-null here, because removeMainView cleared it and
                            // showMainView then built it anew.
                            mainView.showLaunch();

                            lastLaunchDate = nowDate;
                        }
                    }break;
                    case MSG_UPLOAD_CAPTURE_IMG_OVER: {
                        // 移除上传图片确认页
                        removeConfirmView();
                    }break;
                    case MSG_SET_CAPTURE_IMG:{
                        // The Bitmap can be null when decoding in onActivityResult failed.
                        Bitmap photo = (Bitmap) msg.obj;
                        // 设置照片
                        confirmView.setImage(photo);
                    }break;
                }
            }
        };
    }
    
    @Override
    protected void onDestroy() {
        Log.e("test", "onDestroy");

        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        Log.e("test", "onPause");
        
        // Set before the superclass call and the analytics pause.
        isPause = true;
        super.onPause();
        
        AVAnalytics.onPause(this);
    }
    
    @Override
    protected void onResume() {
        Log.e("test", "onResume");
        
        isPause = false;
        // The first resume builds the splash, which itself posts MSG_REMOVE_LAUNCHVIEW after 3000
        // ms. Later resumes post the same message after 100 ms, so the hourly main-view check runs
        // each time the user comes back.
        if(firstStart){
            firstStart = false;
            // The splash must be cleared first, because showLaunchView builds nothing while
            // launchView is set.
            removeLaunchView();
            showLaunchView();
        } else {
            handler.sendEmptyMessageDelayed(MSG_REMOVE_LAUNCHVIEW, 100);
        }

        super.onResume();
        AVAnalytics.onResume(this);
    }
    
    @Override
    public void onBackPressed() {
        // While the main view's package preparation task runs, back presses are ignored entirely.
        // Example: a press at 0 ms shows the toast, a press at 2500 ms exits, but a press at 3000
        // ms starts a new window and shows the toast again.
        if (mainView == null || !mainView.isPreparePackageTaskRun()) {
            long curTime = System.currentTimeMillis();
            long backDblPressInterval = curTime - backPressFirstTime;
            if (backPressFirstTime == 0 || backDblPressInterval >= 3000) {
                backPressFirstTime = curTime;
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            } else {
                exitGame();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            default: break;
            case Activity.RESULT_OK:{
                switch (requestCode) {
                    default: break;
                    case FILECHOOSER_RESULTCODE:{
                        // A result without data passes null to the callback.
                        Uri result = data == null ? null : data.getData();
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }break;
                    case CAMERA_WITH_DATA:{
                        // 照相获取图片
                        final File file = new File(Environment.getExternalStorageDirectory(), "capture.jpg");
                        // 获取图片
                        int scale = 1;
                        Bitmap photo = null;
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, the first pass reads only the width and
                        // height and decodes no pixels.
                        opt.inJustDecodeBounds = true;
                        try {
                            FileInputStream boundsIs = new FileInputStream(file);
                            BitmapFactory.decodeStream(boundsIs, null, opt);
                            boundsIs.close();
                            int photoWidth = opt.outWidth;
                            int photoHeight = opt.outHeight;
                            // scale grows by one for each halving until both sides are below 800.
                            // Example: 3000x2000 becomes 1500x1000 (scale 2), then 750x500 (scale
                            // 3), and the loop stops.
                            while (photoWidth >= 800 || photoHeight >= 800) {
                                photoWidth /= 2;
                                photoHeight /= 2;
                                scale++;
                            }
                        } catch (Exception e) {
                        }
                        // A fresh Options leaves inJustDecodeBounds false for the real decode. If
                        // the bounds pass threw, scale is still 1.
                        opt = new BitmapFactory.Options();
                        opt.inSampleSize = scale;
                        try {
                            FileInputStream photoIs = new FileInputStream(file);
                            photo = BitmapFactory.decodeStream(photoIs, null, opt);
                            photoIs.close();
                        } catch (Exception e) {
                        }
                        // photo stays null when the file is missing or unreadable, and the
                        // confirmation view is still opened.
                        showConfirmView(photo);
                    }break;
                }
            }break;
            case Activity.RESULT_CANCELED:{
                // Only the file chooser gets an answer on cancel; a cancelled camera shot changes
                // nothing.
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }break;
        }
    }
    
    /**
     * 拍照，照片存到capture.jpg，onActivityResult的CAMERA_WITH_DATA从那里读取
     */
    public void startCamera() {
        // EXTRA_OUTPUT makes the camera app write the full image to the file instead of returning
        // it in the result intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "capture.jpg")));
        startActivityForResult(intent, CAMERA_WITH_DATA);
    }
    
    public void exitGame(){
        finish();
    }
    
    /**
     * Builds the splash only when none is shown and schedules its removal 3000 ms later through
     * MSG_REMOVE_LAUNCHVIEW.
     */
    private void showLaunchView() {
        if (launchView == null) {
            launchView = new LaunchView(this, loadLayout(R.layout.launch_view, R.id.launch_layout));
            launchView.addToParentActivity();
            launchView.initView();
            launchView.showView(false);

            handler.sendEmptyMessageDelayed(MSG_REMOVE_LAUNCHVIEW, 3000);
        }
    }

    /**
     * Clearing the field lets showLaunchView build a new splash later; a second call does nothing.
     */
    private void removeLaunchView() {
        if (launchView != null) {
            launchView.removeFromActivity();
            launchView = null;
        }
    }

    /**
     * Does nothing while a main view exists, so a rebuild needs removeMainView first, as the
     * hourly check does.
     */
    private void showMainView() {
        if (mainView == null) {
            mainView = new MainView(this, loadLayout(R.layout.main_view, R.id.main_layout));
            mainView.addToParentActivity();
            mainView.initView();
            mainView.showView(false);
        }
    }

    private void removeMainView() {
        if (mainView != null) {
            mainView.removeFromActivity();
            mainView = null;
        }
    }
    
    /**
     * While a confirmation view is already showing, the call does nothing and the new photo is
     * dropped. The photo reaches the view through MSG_SET_CAPTURE_IMG 100 ms after the view is
     * added, not directly.
     */
    public void showConfirmView(Bitmap photo) {
        if (confirmView == null) {
            confirmView = new CaptureConfirmView(this, loadLayout(R.layout.capture_confirm_view, R.id.capture_confirm_layout));
            confirmView.addToParentActivity();
            confirmView.initView();
            confirmView.showView(false);
            
            Message msg = new Message();
            msg.what = MSG_SET_CAPTURE_IMG;
            msg.obj = photo;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    public void removeConfirmView() {
        if (confirmView != null) {
            confirmView.removeFromActivity();
            confirmView = null;
        }
    }
    
    /**
     * Runs the compression on a background thread. When it ends, the handler gets
     * MSG_UPLOAD_CAPTURE_IMG_OVER, which closes the confirmation view.
     */
    public void doUploadCaptureImg(Bitmap photo) {
        new UploadImgTask(photo,handler).execute();
    }
    
    class UploadImgTask extends AsyncTask<Void, Void, Void> {
        Bitmap photo = null;
        Handler handler = null;

        public UploadImgTask(Bitmap photo,Handler handler) {
            this.handler = handler;
            this.photo = photo;
        }

        /**
         * Encodes to JPEG, starting at quality 100 and dropping 10 per try, until the result is at
         * most 2,097,152 bytes. Example: 3 MB at 100, 2.5 MB at 90, then 1.9 MB at 80 ends the
         * loop.
         */
        protected Void doInBackground(Void... params) {
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                int quality = 100;
                do {
                    bos.reset();
                    photo.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                    bos.flush();
                    byte[] jpgData = bos.toByteArray();
                    quality -= 10;
                    if (jpgData.length <= 2 * 1024 * 1024) {
                        break;
                    }
                } while (true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread and sends the completion message even when compression threw,
         * since doInBackground catches everything.
         */
        protected void onPostExecute(Void result) {
            if(null != handler) {
                handler.obtainMessage(MSG_UPLOAD_CAPTURE_IMG_OVER, null).sendToTarget();
            }
        }
    }

    /**
     * Returns "" when there is no Wi-Fi service or no connection info, and "0" when the address is
     * null. Otherwise the colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
     */
    public static String loadMacAddress(Context context) {
        String mac = "";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info != null) {
            mac = info.getMacAddress();
            mac = mac == null ? "0" : mac.replaceAll(":", "");
            Log.e("test", "mac address:" + mac);
        }
        return mac;
    }

    /**
     * True only when there is an active network and its type is Wi-Fi; no connection at all gives
     * false.
     */
    public static boolean isWifi(Context mContext) {
        boolean flag = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            flag = true;
        }
        return flag;
    }

    /**
     * Gathers asset paths from a fixed list of folders, each listed one level deep, then copies
     * each one to the same relative path under basepath. An existing target is overwritten only
     * when forceFlag is set.
     */
    public void copyAssetFilesToPath(String assertBasePath, String basepath, boolean forceFlag) {
        FileOutputStream fos = null;
        InputStream is = null;

        ArrayList<String> filevector = new ArrayList<String>();
        getAssetFoldFiles(assertBasePath, filevector);
        getAssetFoldFiles(assertBasePath + "/common/css", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/chat", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/group", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/home", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/indicator", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/info", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/menu", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/nav", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/search", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/img/table", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/lib", filevector);
        getAssetFoldFiles(assertBasePath + "/common/css/fonts", filevector);
        getAssetFoldFiles(assertBasePath + "/common/js/data", filevector);
        getAssetFoldFiles(assertBasePath + "/common/js/lib", filevector);
        getAssetFoldFiles(assertBasePath + "/common/js/model", filevector);
        getAssetFoldFiles(assertBasePath + "/common/js/model/collection", filevector);
        getAssetFoldFiles(assertBasePath + "/common/js/model/relation", filevector);
        getAssetFoldFiles(assertBasePath + "/common/js/util", filevector);
        getAssetFoldFiles(assertBasePath + "/common/js/view", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/about", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/banner", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/chat", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/checkbox", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/donate", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/group", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/home", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/login", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/mission", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/my", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/temp", filevector);
        getAssetFoldFiles(assertBasePath + "/app/css/img/welcome", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/templates", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/templates/modal", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/templates/section", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/templates/select", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/view", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/view/modal", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/view/section", filevector);
        getAssetFoldFiles(assertBasePath + "/app/js/view/select", filevector);

        AssetManager asset = getAssets();
        for (int i = 0; i < filevector.size(); i++) {
            // Asset paths keep their full prefix. Example: "www/app/js/view" plus a file name
            // gives basepath/www/app/js/view/<name>.
            File fileTmp = new File(basepath, filevector.get(i));
            File parent = fileTmp.getParentFile();
            // A plain file sitting where the parent directory should be is deleted first, and the
            // directory made in its place.
            if (parent.exists()) {
                if (!parent.isDirectory()) {
                    parent.delete();
                    parent.mkdirs();
                }
            } else {
                parent.mkdirs();
            }
            // Subfolder names are also in the list. asset.open throws for them before any output
            // file is opened, so the catch skips them and no file is created.
            if (!fileTmp.exists() || forceFlag) {
                try {
                    is = asset.open(filevector.get(i));
                    fos = new FileOutputStream(fileTmp);
                    // Copies in 10,240-byte chunks until read returns -1 at the end of the asset.
                    byte[] buffer = new byte[10240];
                    int bufferLen = 0;
                    while ((bufferLen = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bufferLen);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Lists one level only: both file and subfolder names in folder are appended as folder/name,
     * and nothing deeper is visited. A listing that throws appends nothing.
     */
    public void getAssetFoldFiles(String folder, ArrayList<String> filevector) {
        AssetManager asset = getAssets();
        try {
            String[] filenames = asset.list(folder);
            for (int i = 0; i < filenames.length; i++) {
                File fileTmp = new File(folder, filenames[i]);
                String pathTmp = fileTmp.getPath();
                filevector.add(pathTmp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recurses through every subfolder and appends only paths whose listing is empty, that is
     * files, along with any empty folders. Example: "www" holding "a.js" and "css/b.png" yields
     * "www/a.js" and "www/css/b.png".
     */
    public void getAssetFilenames(String folder, ArrayList<String> filevector) {
        AssetManager asset = getAssets();
        try {
            String[] filenames = asset.list(folder);
            if (filenames.length == 0) {
                filevector.add(folder);
            }
            for (int i = 0; i < filenames.length; i++) {
                File fileTmp = new File(folder, filenames[i]);
                String pathTmp = fileTmp.getPath();
                getAssetFilenames(pathTmp, filevector);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the children first, because a directory has to be empty before File.delete can
     * remove it. A path that is neither a file nor a directory, such as one that does not exist,
     * is left alone.
     */
    public void deleteFile(File mFile) {
        if (mFile.isFile()) {
            mFile.delete();
        } else if (mFile.isDirectory()) {
            File[] files = mFile.listFiles();
            // listFiles returns null when the directory cannot be read; the directory itself is
            // still tried.
            if (files == null || files.length == 0) {
                mFile.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
                mFile.delete();
            }
        }
    }
    
    /**
     * Walks the running app processes for the one with id pID. It returns that process's name only
     * if the package manager also finds an application under that name, and null when nothing
     * matches.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        PackageManager pm = this.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = i.next();
            try {
                if (info.pid == pID) {
                    // throws if the process has no matching installed application
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }
    
    /**
     * Null before the first MSG_REMOVE_LAUNCHVIEW builds the main view, and briefly while the
     * hourly rebuild replaces it.
     */
    public static MainView getMainView(){
        return mainView;
    }
}
