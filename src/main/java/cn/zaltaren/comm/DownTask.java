/*
 * Runs one file download on its own thread through FileDownloader and reports to a static Handler.
 * Each Message has what CMD_DOWNLOAD and obj the task id. arg1 and arg2 hold either the bytes done
 * and the file size, or the same negative error code in both. Start must be called once. Pause,
 * Resume and Stop only set volatile flags, which the progress listener checks on the download
 * thread. isOver turns true when that thread ends.
 */
package cn.zaltaren.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.zaltaren.android.multdown.DownloadProgressListener;
import cn.zaltaren.android.multdown.FileDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownTask implements Serializable {
	private static final long serialVersionUID = -6813289343570915899L;
	public static final int CMD_DOWNLOAD = 0x20120213;

	/**
	 * These codes are negative, so a receiver can tell an error from a progress message when both
	 * arrive under CMD_DOWNLOAD.
	 */
	public static final int ERROR_CODE_NET = -1;
	public static final int ERROR_CODE_URL = -2;
	public static final int ERROR_CODE_FILE = -3;
	public static final int ERROR_CODE_IO = -4;

	private String url;
	private Thread thread;

	// 存储路径
	private String savePath;

	private volatile boolean isOver = false;
	private int startPos = 0;

	private volatile boolean isPause = false;
	private volatile boolean isStop = false;

	// 下载任务ID
	private String id;
	private int fileLenght = 0;
	/**
	 * The handler is shared by every task, and each constructor replaces it, so all tasks report
	 * to the handler given last.
	 */
	private static Handler handler;

	public DownTask(final Context context, Handler MAIN_HANDLER, final String id, final String url,
			String savePath) {
		this(context, MAIN_HANDLER, id, url, savePath, 0);
	}

	public DownTask(final Context context, Handler MAIN_HANDLER, final String id, final String url,
			String savePath, int startPos) {
		DownTask.handler = MAIN_HANDLER;
		this.id = id;
		this.url = url;
		this.savePath = savePath;
		this.startPos = startPos;

		// The path is split at its last "/": "/sdcard/d/a.apk" gives the directory "/sdcard/d" and
		// the name "a.apk". A path with no "/" makes substring(0, -1) throw.
		final File savedir = new File(savePath.substring(0, savePath.lastIndexOf("/")));
		final String filename = savePath.substring(savePath.lastIndexOf("/") + 1);

		thread = new Thread() {
			@Override
			public void run() {
				FileDownloader loader = new FileDownloader(context, id, url, savedir, filename, 1);
				// The size is read before the download starts so the listener can send it as arg2
				// with every progress message.
				fileLenght = loader.getFileSize();//获取文件大小

				try {
					loader.download(downlistener);
				} catch (Exception e) {
					// Any failure reports ERROR_CODE_IO in both args. A stopped task reports nothing.
					if (!isStop)
						sendMsg(CMD_DOWNLOAD, id, ERROR_CODE_IO, ERROR_CODE_IO);
				}
				// This is reached after both success and failure, so isOver only means the thread
				// has finished.
				isOver = true;
			}
		};
	}

	/**
	 * The flags are cleared before the thread starts. A Thread can start only once, so a second
	 * call throws IllegalThreadStateException, which is printed here.
	 */
	public void Start() {
		try {
			this.isPause = false;
			this.isStop = false;
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Pause() {
		this.isPause = true;
	}

	public void Resume() {
		this.isPause = false;
	}

	public void Stop() {
		this.isStop = true;
	}

	/**
	 * Requests url with a start position of startPos. On status 200 it passes the body to
	 * saveFileData and reports startPos and the content length. URL, protocol and I/O failures map
	 * to their error codes.
	 */
	@SuppressWarnings("unused")
	private void downLoad() {
		try {
			HttpGet httpGet = new HttpGet();
			URI uri = new URI(url);

			httpGet.setURI(uri);
			httpGet.setHeader("User-Agent", "ccphl");

			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("Range", "bytes=" + startPos);

			HttpResponse response = httpClient.execute(httpGet);
			int rc = response.getStatusLine().getStatusCode();

			if (200 == rc) {
				HttpEntity entity = response.getEntity();
				int fileLength = (int) entity.getContentLength();
				InputStream inStream = entity.getContent();

				saveFileData(fileLength, inStream);

				sendMsg(CMD_DOWNLOAD, id, startPos, fileLength);
			}
		} catch (URISyntaxException e) {
			sendMsg(CMD_DOWNLOAD, id, ERROR_CODE_URL, ERROR_CODE_URL);
		} catch (ClientProtocolException e) {
			sendMsg(CMD_DOWNLOAD, id, ERROR_CODE_NET, ERROR_CODE_NET);
		} catch (IOException e) {
			sendMsg(CMD_DOWNLOAD, id, ERROR_CODE_IO, ERROR_CODE_IO);
		}
	}

	private DownloadProgressListener downlistener = new DownloadProgressListener() {
		@Override
		public void onDownloadSize(int size) {
			// Runs on the downloading thread: a paused task waits here, and a stopped one ends the
			// download.
			while (isPause && !isStop) {
				try {
					System.out.println("pause");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// Throwing here unwinds loader.download, and the catch in run then sends nothing
			// because isStop is set.
			if (isStop)
				throw new IllegalStateException("stopped");
			sendMsg(CMD_DOWNLOAD, id, size, fileLenght);
		}
	};

	/**
	 * Builds a writer thread that sizes the file to fileLenght up front, then writes each chunk at
	 * mCurPoint starting from startPos.
	 */
	private void saveFileData(final int fileLenght, final InputStream inStream) {
		thread = new Thread() {
			public void run() {
				try {

					RandomAccessFile outStream = new RandomAccessFile(savePath, "rw");
					outStream.setLength(fileLenght);

					outStream.seek(startPos);

					int mCurPoint = startPos;

					byte buffer[] = new byte[4096];
					int readsize = 0;

					// The loop ends on stop, on interrupt, or when read returns -1 at the end of
					// the stream.
					while ((!isStop && !this.isInterrupted())) {
						readsize = inStream.read(buffer);

						if (readsize == -1) {
							break;
						}

						if (!isPause) {
							outStream.seek(mCurPoint);
							outStream.write(buffer, 0, readsize);

							// With startPos 0 and reads of 4096 then 1000 bytes, arg1 is sent as
							// 4096 and then 5096.
							mCurPoint = mCurPoint + readsize;

							sendMsg(CMD_DOWNLOAD, id, mCurPoint, fileLenght);

							if (readsize == -1) {
								outStream.close();
								inStream.close();
							}
						} else {
							try {
								System.out.println("pause");
								sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
					isOver = true;

				} catch (FileNotFoundException e) {
					isOver = true;

					sendMsg(CMD_DOWNLOAD, id, ERROR_CODE_FILE, ERROR_CODE_FILE);

				} catch (IOException e) {
					isOver = true;

					sendMsg(CMD_DOWNLOAD, id, ERROR_CODE_IO, ERROR_CODE_IO);
				}

			}
		};
	}

	/**
	 * Message.obtain takes a message from the platform pool. If no handler is set, the message is
	 * dropped.
	 */
	public static synchronized void sendMsg(int what, String id, int arg1, int arg2) {
		try {
			Message msg = Message.obtain();

			msg.what = what;
			msg.obj = id;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean isOver() {
		return isOver;
	}

	public String getId() {
		return id;
	}

	public static synchronized void setHandler(Handler handler) {
		DownTask.handler = handler;
	}

}
