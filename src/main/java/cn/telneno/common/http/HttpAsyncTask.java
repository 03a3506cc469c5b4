/*
 * Runs a BaseHttpDao's doRequest on a background thread, then sends MSG_TASK_OVER to the given
 * handler on the UI thread.
 */
package cn.telneno.common.http;

import android.os.AsyncTask;
import android.os.Handler;

public class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

	public static final int MSG_TASK_OVER = 1;

	private BaseHttpDao baseHttpDao = null;
	private Handler handler = null;

	public HttpAsyncTask(BaseHttpDao _baseHttpDao, Handler _handler) {
		baseHttpDao = _baseHttpDao;
		handler = _handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		baseHttpDao.doRequest();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// With no handler, the result stays in the dao's returnStr and no one is told it is ready.
		if (handler != null)
			handler.obtainMessage(MSG_TASK_OVER, null).sendToTarget();
	}

}
