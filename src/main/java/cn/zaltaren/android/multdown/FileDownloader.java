/*
 * Downloads one URL into a file using several threads. The constructor asks the server for the
 * content length. download() then sizes the file, splits it into threadNum contiguous byte ranges,
 * starts one DownloadThread per range and joins them in order. Each thread writes its range at its
 * own offset and reports to the synchronized append, which passes the running total to the
 * listener. While joining, the first recorded thread error is rethrown.
 */
package cn.zaltaren.android.multdown;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程下载：文件按线程数分成几段，每段用Range请求下载并写到文件的对应位置
 */
public class FileDownloader {
	private String downloadUrl;
	private File saveFile;
	private int threadNum;
	private int fileSize = 0;
	private int downloadSize = 0;
	private DownloadProgressListener listener;

	public FileDownloader(Context context, String id, String downloadUrl, File saveDir, String fileName, int threadNum) {
		this.downloadUrl = downloadUrl;
		this.saveFile = new File(saveDir, fileName);
		this.threadNum = threadNum;
		try {
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// Any status other than 200 leaves fileSize at 0, and download() then fails at once.
			// Exceptions here are only printed.
			if (conn.getResponseCode() == 200) {
				fileSize = conn.getContentLength();
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文件大小，获取失败时为0
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Synchronized because every range thread adds to the shared total. download() sets listener
	 * before it starts any thread.
	 */
	private synchronized void append(int size) {
		downloadSize += size;
		listener.onDownloadSize(downloadSize);
	}

	/**
	 * 开始下载，各段都下载完才返回
	 * 
	 * @return 已下载的字节数
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		if (fileSize <= 0) {
			throw new IOException("无法获取文件大小：" + downloadUrl);
		}
		this.listener = listener;
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.setLength(fileSize);
		file.close();
		// Ceiling division makes the blocks cover the whole file: a size of 10 with 3 threads
		// gives a block of 4 and the ranges 0-3, 4-7 and 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		DownloadThread[] threads = new DownloadThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			threads[i] = new DownloadThread(i * block, Math.min(fileSize, (i + 1) * block) - 1);
			threads[i].start();
		}
		for (DownloadThread thread : threads) {
			thread.join();
			if (thread.error != null) {
				throw thread.error;
			}
		}
		return downloadSize;
	}

	/**
	 * 下载[startPos, endPos]这一段
	 */
	private class DownloadThread extends Thread {
		private int startPos;
		private int endPos;
		private Exception error;

		DownloadThread(int startPos, int endPos) {
			this.startPos = startPos;
			this.endPos = endPos;
		}

		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				int code = conn.getResponseCode();
				// Accepts 206 partial content. A plain 200 is accepted only for the range that
				// starts at byte 0, because its body then starts at the right offset.
				if (code != 206 && !(code == 200 && startPos == 0)) {
					throw new IOException("下载失败：" + code);
				}
				InputStream in = conn.getInputStream();
				RandomAccessFile out = new RandomAccessFile(saveFile, "rw");
				out.seek(startPos);
				byte[] buffer = new byte[4096];
				int left = endPos - startPos + 1;
				int len;
				// Reads no more than the bytes this range still owes, so a full 200 body is cut
				// off at endPos.
				while (left > 0 && (len = in.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
					out.write(buffer, 0, len);
					left -= len;
					append(len);
				}
				out.close();
				in.close();
				// A stream that ends early leaves left above zero, and this range then counts as
				// failed.
				if (left > 0) {
					throw new IOException("下载不完整：" + downloadUrl);
				}
			} catch (Exception e) {
				// download() rethrows this after joining the thread.
				error = e;
			}
		}
	}
}
