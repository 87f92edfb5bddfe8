/*
 * Static helpers for XML mapping with XStream, HTTP POST requests, downloading images and caching
 * them on external storage, timestamps and device details. Downloaded images are saved and looked
 * up by the last path segment of their URL, in the default download directory or in a given one.
 * Timestamps are 17-digit local-time longs from getTimeStamp, and parseTime turns them into
 * relative text. Most helpers catch their own exceptions and return null, "", 0 or false instead
 * of throwing.
 */
package cn.zaltaren.android.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

public class MiwUtil {

	/**
	 * Reads the XStream annotations of the object's runtime class. Returns null if serialization
	 * fails.
	 */
	public static String genXML(Object object) {
		String xml = null;
		try {
			XStream xs = new XStream();
			xs.processAnnotations(object.getClass());
			xml = xs.toXML(object);
		} catch (Exception ex) {

		}
		return xml;
	}

	/**
	 * 保存网络图片URL到SDCARD
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap getHttpBitmap(String url) {
		return getHttpBitmap(getSDCardRoot() + "/" + "download" + "/", url);
	}

	/**
	 * 根据URL保存网络图片到SDCARD
	 */
	public static Bitmap getHttpBitmap(String savePath, String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return bitmap;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			// A timeout of 0 means the connect waits with no limit.
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			writeSteam2File(is, savePath, fileName);
			// The bitmap is decoded again from the saved file, so a failed write gives a null
			// result.
			bitmap = getLoacalBitmap(savePath, url);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Copies in 4 KB chunks and returns the File even if the copy stopped partway. The caller
	 * closes the input stream.
	 */
	public static File writeSteam2File(InputStream stream, String path, String fileName) {
		OutputStream output = null;
		File file = null;
		try {
			file = createFileInSDCard(path, fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[1024 * 4];
			int temp;
			while ((temp = stream.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return file;
	}

	public static File createFileInSDCard(String path, String fileName) {
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdir creates only the last directory level, so its parent must already exist.
			dir.mkdir();
		}
		File file = new File(path + File.separator + fileName);
		try {
			// Returns without error if the file already exists. FileOutputStream then truncates
			// it.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 加载本地图片
	 * 
	 * @param url
	 *            全路径
	 * @return
	 */
	public static Bitmap getLoacalBitmap(String url) {
		return getLoacalBitmap(getSDCardRoot() + "/" + "download" + "/", url);
	}

	/**
	 * 加载本地图片
	 * 
	 * @param savePath
	 *            保存目录
	 * @param url
	 *            图片URL(取最后一段作为文件名)
	 * @return
	 */
	public static Bitmap getLoacalBitmap(String savePath, String url) {
		Bitmap bitmap = null;
		try {
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			// The directory and name are joined directly, so savePath must end with a separator.
			FileInputStream fis = new FileInputStream(savePath + fileName);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 根据URL判断图片是否已存在
	 * 
	 * @param url
	 */
	public static boolean FileIsExists(String url) {
		return FileIsExists(getSDCardRoot() + "/" + "download" + "/", url);
	}

	/**
	 * 根据URL判断图片是否已存在
	 * 
	 * @param url
	 */
	public static boolean FileIsExists(String savePath, String url) {
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		File file = new File(savePath + fileName);
		return file.exists();
	}

	/**
	 * 获取当前手机SD卡路径(路径的最后带"/") 例如：/sdcard/
	 * 
	 * @return
	 */
	public static String getSDCardRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * Uses an allow-list: null, primitives, String, Date, collections, maps, the target type's
	 * hierarchy and everything under its package. Other types fail, and the result is null.
	 */
	public static Object parseXML(String response, Class<?> type) {
		Object object = null;
		if (response != "") {
			try {
				XStream xs = new XStream(new DomDriver());
				xs.processAnnotations(type);
				xs.addPermission(NoTypePermission.NONE);
				xs.addPermission(NullPermission.NULL);
				xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
				xs.allowTypeHierarchy(Collection.class);
				xs.allowTypeHierarchy(Map.class);
				xs.allowTypes(new Class[] { String.class, Date.class });
				xs.allowTypeHierarchy(type);
				if (type.getPackage() != null) {
					// The "**" wildcard matches the package and all its subpackages, so com.x.Foo
					// allows com.x.** .
					xs.allowTypesByWildcard(new String[] { type.getPackage().getName() + ".**" });
				}
				object = xs.fromXML(response);
			} catch (Exception e) {
			}
		}
		return object;
	}

	/**
	 * Formats the local time as yyyyMMddHHmmssSSS and parses that as a 17-digit long. Returns 0 on
	 * failure.
	 */
	public static long getTimeStamp() {
		long timestamp = 0;
		SimpleDateFormat formatter;
		String time;
		try {
			formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			time = formatter.format(new Date());
			timestamp = Long.parseLong(time);
		} catch (Exception e) {

		}
		return timestamp;
	}

	/**
	 * Reads month, day, hour, minute and second from fixed digit positions, so it expects a
	 * getTimeStamp value. Only month and day are compared with now. The same day gives relative
	 * text, any other day gives "MM月dd日 HH:mm".
	 */
	public static String parseTime(Long time) throws Exception {
		String MM = time.toString().substring(4, 6);
		String dd = time.toString().substring(6, 8);
		String HH = time.toString().substring(8, 10);
		String mm = time.toString().substring(10, 12);
		String ss = time.toString().substring(12, 14);

		String publishtime = MM + "月" + dd + "日" + " " + HH + ":" + mm;

		// 分析时间,处理为可读状态
		Long time2 = getTimeStamp();
		String MM2 = time2.toString().substring(4, 6);
		String dd2 = time2.toString().substring(6, 8);
		String HH2 = time2.toString().substring(8, 10);
		String mm2 = time2.toString().substring(10, 12);
		String ss2 = time2.toString().substring(12, 14);

		// Seconds between the two times of day. Example: 10:05:00 stored and 12:30:00 now gives
		// 45000-36300 = 8700, which is 2 hours.
		int t1 = Integer.parseInt(HH2) * 60 * 60 + Integer.parseInt(mm2) * 60 + Integer.parseInt(ss2) - Integer.parseInt(HH) * 60 * 60 - Integer.parseInt(mm) * 60
				- Integer.parseInt(ss);

		if (MM.equals(MM2) && dd.equals(dd2)) {
			// A matching hour and minute, or less than 60 seconds, counts as just updated.
			if ((HH.equals(HH2) && mm.equals(mm2)) || t1 < 60) {
				publishtime = "刚刚更新";
			} else {
				if (t1 >= 60 && t1 < 3600) {
					publishtime = (t1 / 60) + "分钟前";
				} else {
					publishtime = (t1 / 3600) + "小时前";
				}
			}

		}
		return publishtime;
	}

	/**
	 * A non-null body is sent as UTF-8 with a SOAP 1.2 content type. A non-200 status or any
	 * exception returns "".
	 */
	public static String getResponse(String url, String req) {
		String sRet = "";
		try {
			HttpPost post = new HttpPost(url);
			if (req != null) {
				StringEntity se = new StringEntity(req, "UTF-8");
				post.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
				post.setEntity(se);
			}
			HttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = (BasicHttpResponse) client.execute(post);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity result = httpResponse.getEntity();
				sRet = EntityUtils.toString(result);
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
		}
		return sRet;
	}

	/**
	 * True only if the active network reports connected. A missing service or an exception gives
	 * false.
	 */
	public static boolean checkNet(Context mCon) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) mCon.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	public static boolean isWiFiEnabled(Context context) {
		WifiManager wifiManger = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Reports whether the Wi-Fi radio is switched on, not whether it is connected.
		return wifiManger.isWifiEnabled();
	}

	/**
	 * Decodes the image straight from the response without caching it. Returns null on a non-200
	 * status or any error.
	 */
	public static Bitmap getImage(String urlpath) {
		try {
			URL url = new URL(urlpath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (conn.getResponseCode() == 200) {
				InputStream inputStream = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				conn.disconnect();
				return bitmap;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static String numToStr(int num) {
		String str = "";
		try {
			str = Integer.toString(num);
		} catch (Exception e) {
		}
		return str;
	}

	public static List<PackageInfo> getAllApp(Context c) {
		PackageManager pm = c.getPackageManager();
		// 获取packageManager
		List<PackageInfo> packages = pm.getInstalledPackages(0); // 获取一个包的信息的.
		return packages;
	}

	/**
	 * Joins the labels of non-system apps with commas and cuts off the trailing comma: "a,b,"
	 * becomes "a,b".
	 */
	public static String getAllAppName(Context c) {
		String result = "";
		List<PackageInfo> packages = getAllApp(c);
		for (PackageInfo info : packages) {
			// 遍历包信息....
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				// 这是非系统程序在这里进行 业务代码
				result += info.applicationInfo.loadLabel(c.getPackageManager()).toString() + ",";
			}
		}
		return result.substring(0, result.length()-1);
	}

	public static String getDispInfo(Context c) {
		// 屏幕分辨率
		WindowManager mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Height comes first, for example "1920X1080".
		return height + "X" + width;
	}

	public static String getSIMInfo(Context c) {
		// 得到手机信息
		TelephonyManager mTm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTm.getDeviceId(); // 取出IMEI
		String imsi = mTm.getSubscriberId(); // 取出IMSI
		String mtype = android.os.Build.MODEL + "(" + android.os.Build.VERSION.RELEASE + ")" + "(" + android.os.Build.VERSION.SDK + ")"; // 手机型号
		String numer = mTm.getLine1Number(); // 手机号码，有的可得，有的不可得
		String serial = null;
		try {
			serial = android.os.Build.DEVICE;
		} catch (Exception e1) {

		}

		// Fields are joined with ":" and a null field appears as "null".
		return serial + ":" + imei + ":" + imsi + ":" + mtype + ":" + getDispInfo(c) + ":" + numer;
	}
	

}
