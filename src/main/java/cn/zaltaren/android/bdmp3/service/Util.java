/*
 * Fetches song details over HTTP, parses XML replies into model objects with a restricted XStream,
 * and downloads songs and lyrics into files under Pub.SavePath. getWebContent keeps the last
 * Set-Cookie value in a static field and sends it on later requests, and downIt reuses it, so all
 * requests share one session. getASong looks a song up by name and parseASong turns the reply into
 * an ASong. StartDownItem and StartDownLRC use that lookup to pick a URL, then run downIt on an
 * AnsyncDownTask that reports byte progress to downHander.
 */
package cn.zaltaren.android.bdmp3.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.zaltaren.android.bdmp3.model.ASong;
import cn.zaltaren.android.bdmp3.model.BaiDuList;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.model.Catlogs;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("DefaultLocale")
public class Util {
	/**
	 * Message.what value carried by every download progress message.
	 */
	public final static int CMD_DOWNFLAG = 538051623;
	/**
	 * Last Set-Cookie value seen by getWebContent; empty until a response sets one.
	 */
	private static String sessionid = "";
	/**
	 * Handler given to every download task; while it is null, progress messages are built but not
	 * sent.
	 */
	public static Handler downHander = null;

	/**
	 * 创建只接受模型类型的XStream
	 * 
	 * @return
	 */
	private static XStream newXStream() {
		// Starts from no permitted types, then allows null, primitives, String, collection and map
		// types, and classes under the model package; any other type named in the XML makes
		// fromXML throw.
		XStream xs = new XStream();
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] { String.class });
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypesByWildcard(new String[] { "cn.zaltaren.android.bdmp3.model.**" });
		return xs;
	}

	/**
	 * 解析音乐分类信息
	 * 
	 * @param xml
	 * @return
	 */
	public static Catlogs parseCatalogs(String xml) {
		Catlogs catlogs = null;
		if (xml != "") {
			XStream xs = newXStream();
			// processAnnotations must run before fromXML so the aliases declared on the model
			// classes map element names to fields.
			xs.processAnnotations(Catlogs.class);
			catlogs = (Catlogs) xs.fromXML(xml);
		}
		return catlogs;
	}

	/**
	 * 解析百度音乐列表
	 * 
	 * @param xml
	 * @return
	 */
	public static BaiDuList parseBaiDuList(String xml) {
		BaiDuList aBaiDuList = null;
		if (xml != "") {
			XStream xs = newXStream();
			xs.processAnnotations(BaiDuList.class);
			aBaiDuList = (BaiDuList) xs.fromXML(xml);
		}
		return aBaiDuList;
	}

	/**
	 * 解析歌曲信息
	 * 
	 * @param xml
	 * @return
	 */
	public static ASong parseASong(String xml) {
		ASong song = null;
		try {
			if (xml != "") {
				XStream xs = newXStream();
				xs.processAnnotations(ASong.class);
				// Every "durl>" becomes "url>", so "<durl>" turns into "<url>" and "</durl>" into
				// "</url>", and both tag kinds bind through the same mapping.
				song = (ASong) xs.fromXML(xml.replaceAll("durl>", "url>"));
			}
		} catch (Exception e) {
			// Any parse failure, including a rejected type, yields null instead of an exception.
			e.printStackTrace();
			song = null;
		}
		return song;
	}

	@SuppressLint("DefaultLocale")
	public static String getWebContent(String url, String code) {
		String retString = "";
		try {

			// Only spaces are escaped, as %20; callers must encode other characters themselves, as
			// getASong does with Uri.encode.
			URI uri = new URI(url.replace(" ", "%20"));
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(uri);
			if (sessionid != "")
				httpGet.setHeader("cookie", sessionid);
			httpGet.setHeader("User-Agent", "BDMP3");
			httpGet.setHeader("Accept-Charset",
					"GBK,utf-8;q=0.7,*;q=0.3");
			httpGet.setHeader("Accept", "text/html," +
							"application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			httpGet.setHeader("Accept-Encoding", "gzip,deflate,sdch");
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			// Each Set-Cookie header overwrites sessionid, so when there are several, only the
			// last one is kept and sent on later requests.
			Header[] headers = response.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				Header h = headers[i];
				if (h.getName().equals("Set-Cookie")) {
					sessionid = h.getValue();
				}
			}
			int retCode = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == retCode) {
				HttpEntity entity = response.getEntity();
				// Gzip bodies are decompressed here because the request asks for gzip and the
				// client does not undo it; readLine drops line breaks, so a multi-line reply comes
				// back joined into one line.
				if (entity.getContentEncoding() != null
						&& entity.getContentEncoding().getValue().toLowerCase()
								.contains("gzip")) {
					InputStream is = new GZIPInputStream(entity.getContent());
					InputStreamReader isr = new InputStreamReader(is, code);
					BufferedReader br = new BufferedReader(isr);
					StringBuffer sb = new StringBuffer();
					String tempbf;
					while ((tempbf = br.readLine()) != null) {
						sb.append(tempbf);
					}
					isr.close();
					is.close();
					retString = sb.toString();
				} else {
					retString = EntityUtils.toString(entity, code);
				}
			}
		} catch (Exception e) {
		}
		// Any exception, or any status other than 200, returns the empty string.
		return retString;
	}

	/**
	 * 根据地址下载东西
	 * 
	 * @param url
	 * @param item
	 *            下载的对象
	 * @param fileName
	 *            文件保存路径
	 * @param handler
	 */
	public static void downIt(String url, Object item, String fileName,
			Handler handler) {
		try {
			HttpGet httpGet = new HttpGet();
			if (sessionid != "")
				httpGet.setHeader("Cookie", sessionid);
			httpGet.setURI(new URI(url));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == code) {
				HttpEntity entity = response.getEntity();
				// Content length is -1 when the server gives none, and that value is passed as
				// arg2 of every progress message.
				int fileLenght = (int) entity.getContentLength();
				InputStream inStream = entity.getContent();
				checkFilePath(fileName);
				int result;
				int mCurPoint = 0;
				RandomAccessFile outStream = new RandomAccessFile(fileName,
						"rw");
				byte[] data = new byte[4096];// 4k
				// Each read is written at the running offset, then a progress message follows:
				// after reads of 4096 and 1000 bytes, arg1 is 4096 and then 5096.
				while ((result = inStream.read(data)) != -1) {
					outStream.seek(mCurPoint);
					outStream.write(data, 0, result);
					mCurPoint += result;
					sendMsg(handler, CMD_DOWNFLAG, item, mCurPoint, fileLenght);
				}
				inStream.close();
				outStream.close();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static boolean checkFilePath(String fileName) {
		// The text before the last separator is taken as the directory, and mkdir creates only
		// that last level, not any missing parents.
		String path = fileName.substring(0, fileName.lastIndexOf(File.separator));
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdir();// 创建目录
		}
		return true;
	}

	/**
	 * 发消息
	 * 
	 * @param handler
	 * @param what
	 *            操作类型
	 * @param object
	 *            数据
	 */
	private static void sendMsg(Handler handler, int what, Object object,
			int mCurPoint, int fileLenght) {
		// The message is taken from the pool and filled even when handler is null, in which case
		// it is not sent.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = object;
		msg.arg1 = mCurPoint;
		msg.arg2 = fileLenght;
		if (handler != null)
			handler.sendMessage(msg);
	}

	/**
	 * 开始下载MP3
	 * 
	 * @param ctx
	 *            上下文
	 * @param item
	 *            歌曲数据
	 */
	public static void startDown(Context ctx, BaiDuListItem item) {
		// Turns the result code of StartDownItem into a status text and only prints it: 0 added, 1
		// already listed, 2 no usable link.
		int result = StartDownItem(item);
		String msg = "";
		switch (result) {
		case 0:
			msg = "添加 《" + item.getSong() + "》到下载列表！";
			break;
		case 1:
			msg = "下载列表中已经有《" + item.getSong() + "》";
			break;
		case 2:
			msg = "没有找到《" + item.getSong() + "》的有效链接。";
			break;
		default:
			break;
		}
		System.out.println("操作结果：" + msg);
	}

	/**
	 * 开始下载
	 * 
	 * @param item
	 * @return
	 */
	public static int StartDownItem(BaiDuListItem item) {
		int result = 0;
		// The lookup does blocking network I/O on the calling thread; only the file transfer runs
		// on the AsyncTask.
		ASong aSong = getASong(item);

		if (aSong != null && aSong.getTrueURL() != "") {
			String url = aSong.getTrueURL();
			String name = item.getSinger() + "-" + item.getSong();
			// The "singer-song" key is reserved before the task starts, so a second call for the
			// same name returns 1 even while the first download is still running.
			BaiDuListItem listed = Pub.downListMap.get(name);
			if (listed == null) {
				Pub.downListMap.put(name, item);
				String filename = Pub.SavePath + File.separator + item.getSinger()
						+ "-" + item.getSong() + ".mp3";
				new AnsyncDownTask(url, item, filename, downHander).execute();
			} else
				result = 1;
		} else {
			result = 2;
		}
		return result;
	}

	/**
	 * 下载歌词
	 * 
	 * @param item
	 * @param lrcname
	 * @return
	 */
	public static boolean StartDownLRC(BaiDuListItem item, String lrcname) {
		boolean started = false;
		ASong aSong = getASong(item);
		// An empty lrcname selects the default path singer-song.lrc under SavePath; lyric
		// downloads share downHander and CMD_DOWNFLAG with song downloads.
		if (aSong != null && aSong.getLrcURL() != "") {
			String filename = lrcname;
			if ("".equals(lrcname)) {
				filename = Pub.SavePath + File.separator + item.getSinger()
						+ "-" + item.getSong() + ".lrc";
			}
			new AnsyncDownTask(aSong.getLrcURL(), item, filename, downHander)
					.execute();
			started = true;
		}
		return started;
	}

	/**
	 * 只下载歌词信息，歌词信息放在对应的位置
	 * 
	 * @param item
	 * @return
	 */
	public static boolean StartDownLRC(BaiDuListItem item) {
		return StartDownLRC(item, "");
	}

	/**
	 * 获取一首歌
	 * 
	 * @param item
	 * @return
	 */
	public static ASong getASong(BaiDuListItem item) {
		String url = "http://box.zhangmen.baidu.com/x?op=12&count=1&mtype=2&url=&listenreelect=0&title=";
		// The item's name is URL-encoded and appended as the title parameter, and the reply is
		// decoded as GBK; an empty reply from any network failure gives null.
		String xml = getWebContent(url + Uri.encode(item.getName()), "gbk");
		ASong aSong = null;
		if (xml != "") {
			aSong = parseASong(xml);
		}
		return aSong;
	}

	/**
	 * 删除文件或目录
	 * 
	 * @param path
	 */
	public static void DelAD(String path) {
		// Deletes depth first, removing a directory's children before the directory itself,
		// because File.delete does not remove a non-empty directory; the success line prints
		// whatever delete returns, and only an exception prints the failure line.
		try {
			File file = new File(path);
			if (file.isDirectory()) {
				File[] sub = file.listFiles();
				for (File file2 : sub) {
					DelAD(file2.getAbsolutePath());
				}
			}
			file.delete();
			System.out.println(path + " deleted.");
		} catch (Exception e) {
			System.out.println(path + "删除失败。");
		}
	}
}
