/*
 * Loads an image into an ImageView without blocking the UI thread. doInBackground takes the text
 * after the last "/" of the url as a file name under tempPath and reads that cached file through
 * MiwUtil if it exists, or fetches it over HTTP otherwise. onPostExecute then sets the bitmap on
 * the UI thread. The constructor creates the cache directory first.
 */
package cn.zaltaren.comm;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.zaltaren.android.base.MiwUtil;

import java.io.File;

/**
 * 从网络下载图片
 */
public class AnsyncShowPicTask extends AsyncTask<String, Integer, Void> {
	private ImageView imageView;
	private String tempPath;
	private String url;
	private Bitmap bitmap;

	public AnsyncShowPicTask(String url, ImageView imageView, String tempPath) {
		this.imageView = imageView;
		this.url = url;
		this.tempPath = tempPath;
		File f = new File(tempPath);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		imageView.setImageBitmap(bitmap);
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		// 先从缓存文件里面查找此图片文件，如果有则读取，没有则从网络下载
		String imgName = url.substring(url.lastIndexOf("/") + 1);
		// The name is appended directly, so tempPath must end with a separator, for example
		// "/sdcard/pic/" plus "a.jpg".
		File file = new File(tempPath + imgName);
		if (file.exists()) {
			bitmap = MiwUtil.getLoacalBitmap(tempPath, url);
		} else {
			bitmap = MiwUtil.getHttpBitmap(tempPath, url);
		}
		return null;
	}
}
