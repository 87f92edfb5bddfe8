/*
 * Callback that receives the running total of bytes downloaded so far.
 */
package cn.zaltaren.android.multdown;

/**
 * 下载进度监听，size为已下载的字节数
 */
public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
