/*
 * Runs one download on an AsyncTask background thread: the constructor stores the URL, item,
 * target file and handler, and doInBackground passes them to Util.downIt, which writes the file
 * and posts progress messages to the handler.
 */
package cn.zaltaren.android.bdmp3.service;

import android.os.AsyncTask;
import android.os.Handler;

public class AnsyncDownTask extends AsyncTask<String, String, Void> {
	private String url;
	private String fileName;
	private Handler handler;
	private Object item;

	public AnsyncDownTask(String url, Object item, String fileName,
			Handler handler) {
		this.url = url;
		this.fileName = fileName;
		this.handler = handler;
		this.item = item;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		Util.downIt(url, item, fileName, handler);
		return null;
	}
}
