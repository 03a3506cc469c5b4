/*
 * Downloads one file from a URL on a background thread while a progress dialog is shown, then
 * reports success or failure to a handler the caller supplies. Callers call setDownloadInfo and
 * setEndHandler before showDownloadDialog, which builds the dialog and then starts the worker
 * thread. The worker first asks the server for the file size. It then repeatedly requests a byte
 * range from the amount already written to the end, appending each chunk to the file and giving up
 * after five failures in a row. Progress and the outcome go back through mHandler, which moves the
 * bar or closes the dialog, raises interceptFlag and passes the outcome code on.
 */
package cn.telneno.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import cn.telneno.wanerqun.R;
import cn.telneno.wanerqun.view.MainView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PackageManager {
	
	private MainView parentView = null;
	private String fileUrl = "";
	private Context mContext = null;
	private Dialog  downloadDialog = null;
	private String  saveFileName = "";
	private String	savePath = "";
	/**
	 * Percentage written by the download thread and read by mHandler when it handles
	 * MSG_DOWN_UPDATE.
	 */
	private int		progress;
	private Thread	downLoadThread;
	private ProgressBar mProgress = null;
	/**
	 * Once true, both the chunk-read loop and the retry loop stop; nothing here sets it back to
	 * false, so an instance downloads only once.
	 */
	private boolean	interceptFlag = false;
	private Handler endAppHandler;
    
/** 消息类型----更新下载进度 */
public static final int MSG_DOWN_UPDATE = 1;

/** 消息类型----下载完成 */
public static final int MSG_DOWN_OVER = 2;

/** 消息类型----下载错误 */
public static final int MSG_DOWN_ERROR = 3;

/**
 * Created with the no-argument Handler constructor, so it runs on the looper of the thread that
 * builds this object; dialog and progress-bar calls therefore need that to be the UI thread.
 */
private Handler mHandler = new Handler() {
	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DOWN_UPDATE:
					mProgress.setProgress(progress);
					break;
				case MSG_DOWN_OVER:
					downloadDialog.dismiss();
					interceptFlag = true;
					// Needs setEndHandler to have been called before the download ends; the
					// outcome code is passed on unchanged.
					endAppHandler.obtainMessage(MSG_DOWN_OVER).sendToTarget();
					break;
				case MSG_DOWN_ERROR:
					downloadDialog.dismiss();
					interceptFlag = true;
					endAppHandler.obtainMessage(MSG_DOWN_ERROR).sendToTarget();
					break;
				default:
					break;
			}
		}
	};
	
public PackageManager(Context nContext, MainView nParentView) {
	mContext = nContext;
	parentView = nParentView;
	}
	
/**
 * Returns the Content-Length after following at most one 301, 302 or 303 redirect. It returns -1
 * on any exception, or when the server sends no length, because getContentLength reports -1 then.
 */
public int getDownloadSize(String url) {
	int filesize = -1;
	String downloadUrl = url;
	try {
		URL mUrl = new URL(downloadUrl);
		HttpURLConnection conn=(HttpURLConnection)mUrl.openConnection();
		conn.setConnectTimeout(60000);
		conn.connect();

		int status = conn.getResponseCode();
		if((status == HttpURLConnection.HTTP_MOVED_TEMP)
				|| (status == HttpURLConnection.HTTP_MOVED_PERM)
				|| (status == HttpURLConnection.HTTP_SEE_OTHER)){
			 downloadUrl = conn.getHeaderField("Location");
			 conn.disconnect();
			 // 重新发出链接
				URL mUrl1 = new URL(downloadUrl);
				conn=(HttpURLConnection)mUrl1.openConnection();
				conn.setConnectTimeout(60000);
				conn.connect();
			}
		
		filesize=conn.getContentLength();
		conn.disconnect();
		} catch (Exception e) {
		e.printStackTrace();
		}
		return filesize;
	}

/**
 * Requests bytes start..end through a Range header and follows one redirect, sending the same
 * header again. It reads 1 KB at a time until end of stream or interceptFlag and returns the bytes
 * read, or null if none arrived.
 */
public byte[] downloadFileWithInteraction(String url, int start, int end) {
	byte[] result = null;
	String downloadUrl = url;
	int count = 0;
	InputStream is = null;
	// 数据缓冲输出流
	ByteArrayOutputStream fos = new ByteArrayOutputStream();
	
	try {
		URL mUrl = new URL(downloadUrl);
		HttpURLConnection conn=(HttpURLConnection)mUrl.openConnection();
		conn.setAllowUserInteraction(true);
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		conn.setConnectTimeout(60000);
		conn.connect();

		int status = conn.getResponseCode();
		if((status == HttpURLConnection.HTTP_MOVED_TEMP)
				|| (status == HttpURLConnection.HTTP_MOVED_PERM)
				|| (status == HttpURLConnection.HTTP_SEE_OTHER)){
			 downloadUrl = conn.getHeaderField("Location");
			 conn.disconnect();
			 
			 // 重新发出链接
				URL mUrl1 = new URL(downloadUrl);
				conn=(HttpURLConnection)mUrl1.openConnection();
				conn.setAllowUserInteraction(true);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				conn.setConnectTimeout(60000);
				conn.connect();
			}

		is = conn.getInputStream();
		// 已经下载的总量
		int total = start;
		byte[] buffer = new byte[1024];
		int length = 0;

		while ((length != -1) && !interceptFlag) {
			// 读取出流信息的大小
			length = is.read(buffer);
			if (length == -1)
				break;
			// 写入缓冲
			fos.write(buffer, 0, length);
			total += length;
			count += length;
			// 更新进度条
			progress = (int)(((float)total /  end) * 100);
			mHandler.sendEmptyMessage(MSG_DOWN_UPDATE);
		}
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		// 关闭连接
		try {
			is.close();
		} catch (Exception ex) {
		}

	}
	
	// A read that fails midway still returns the bytes that arrived, so the caller resumes from
	// the new offset.
	if (count > 0)
		result = fos.toByteArray();
	
	try {
		fos.close();
	} catch (Exception ex) {
	}
	return result;
	}

/**
 * The full target path is the directory and file name joined with "/".
 */
public void setDownloadInfo(String url, String fileName, String path) {
	this.fileUrl = url;
	// 保存文件名;
	this.saveFileName = path + "/" + fileName;
	this.savePath = path;
	}
	
public void setEndHandler(Handler handler) {
	this.endAppHandler = handler;
    }

/**
 * Shows a dialog that the back key cannot cancel, sizes it to 350 by 200 after show() so the
 * window exists, then starts the download thread.
 */
public void showDownloadDialog() {
    // 创建对话框
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    // 给下载对话框增加进度条
    View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
    mProgress = (ProgressBar) v.findViewById(R.id.progress);
    builder.setView(v);
    builder.setCancelable(false);
    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Returning true consumes the search key so it cannot act while the dialog is up; all
			// other keys pass through.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			} else
				return false;
		}
	});

    downloadDialog = builder.create();
    downloadDialog.show();
    
    // 设置对话框窗口显示大小
    WindowManager.LayoutParams p = downloadDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
    p.width = 350; // 宽度
    p.height = 200; // 高度
    downloadDialog.getWindow().setAttributes(p); // 设置生效

    // 下载文件
    downloadFile();
}

    /**
     * 下载文件线程
     */
    private Runnable mdownFileRunnable = new Runnable() {
		public void run() {

			int fileSize = getDownloadSize(fileUrl);

			// -1 means the size lookup failed, so the download reports an error without creating
			// the file.
			if (fileSize == -1) {
				mHandler.sendEmptyMessage(MSG_DOWN_ERROR);
				return;
			}

			File tmpFile = new File(saveFileName);
			
			FileOutputStream fos = null;
			// 创建文件夹
			File directorys = new File(savePath);
			// 存在则不创建
			if (!directorys.exists())
				directorys.mkdir();

			try {
				// 如果下载文件不成功,最多重试５次
				int failCount = 0;

				// 文件输出流
				fos = new FileOutputStream(tmpFile);
				
				int downloadSize = 0;
				// 循环判断所有的文件是否已经下载完成
				while (downloadSize < fileSize && failCount < 5 && !interceptFlag) {
					byte[] result = downloadFileWithInteraction(fileUrl, downloadSize, fileSize);

					// 如果下载失败出错,再尝试下载最多５次
					if (result == null) {
						// The counter goes back to zero after each successful chunk, so only
						// consecutive failures count toward the limit.
						failCount++;
						if (failCount >= 5) {
							// 报错
							mHandler.sendEmptyMessage(MSG_DOWN_ERROR);
						}
					} else {
						failCount = 0;
						// 根据已经下载的文件长度,再次开始下载
						downloadSize += result.length;
						fos.write(result, 0, result.length);
						
						// The stream is closed and set to null here so finally does not close it
						// again, and MSG_DOWN_OVER is sent only when the byte count matches the
						// reported size exactly.
						if (downloadSize == fileSize) {
							fos.close();
							fos = null;
							mHandler.sendEmptyMessage(MSG_DOWN_OVER);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_DOWN_ERROR);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ex) {
					}
				}
			}
		}
    };
    
    private void downloadFile() {
        downLoadThread = new Thread(mdownFileRunnable);
        downLoadThread.start();
	}
    
}
