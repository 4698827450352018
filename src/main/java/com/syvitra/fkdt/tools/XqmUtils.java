/*
 * Static helpers shared across the app: connection checks, stream-to-string, random sequences,
 * image loading with a download cache, path splitting, and two counters kept in default
 * preferences. The two-argument loadDrawable maps an http address to a file under the cache
 * directory. It downloads the file there through downloadFile when it is absent, then decodes it
 * with the one-argument loadDrawable. isInsideDir keeps that mapping inside the cache directory.
 */
package com.syvitra.fkdt.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;

public class XqmUtils {
	/**
	 * Needs XqmProperties.init to have stored a context. Matches only the exact lowercase string
	 * cmwap.
	 */
	public static boolean isCmWap() {
		String connType = XqmProperties.getInstance().getConnectonType();
		if (connType != null && connType.equals("cmwap"))
			return true;
		else
			return false;
	}

	/**
	 * 将指定的InputStream转换为字符串
	 * 
	 * @param ins
	 *            输入流
	 * @return String对象
	 */
	public static String stream2String(InputStream ins) {
		try {
			ByteArrayOutputStream byteOus = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024];
			int size = 0;

			while ((size = ins.read(tmp)) != -1) {
				byteOus.write(tmp, 0, size);
			}
			byteOus.flush();
			ins.close();
			// Decodes the collected bytes with the platform default charset. On any error the
			// stream is still closed and null is returned.
			return byteOus.toString();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				ins.close();
				return null;
			} catch (Exception e2) {
				return null;
			}
		}
	}

	public static void jinweiLog(String s) {
		Log.v("jinwei", s);
	}

	/**
	 * Returns the numbers 0 to no-1 in shuffled order. Each position swaps with a random index, so
	 * the values stay unique; a no of 0 gives an empty array.
	 */
	public static int[] getSequence(int no) {
		int[] sequence = new int[no];
		// 填充序列
		for (int i = 0; i < no; i++) {
			sequence[i] = i;
		}
		// 随机打乱序列
		Random random = new Random();
		for (int i = 0; i < no; i++) {
			int p = random.nextInt(no);
			// 交换
			int tmp = sequence[i];
			sequence[i] = sequence[p];
			sequence[p] = tmp;
		}

		return sequence;
	}

	// 随机获得length个不重复的数，startFromZero为true时取值0到(max-1)，否则取值1到max
	public static ArrayList<Integer> getRandom(int length, int max,
			boolean startFromZero) {

		ArrayList<Integer> array = new ArrayList<Integer>();
		Random random = new Random();
		int i = 0;
		// Keeps drawing until length distinct values are collected, so it only finishes when
		// length is at most max. For example, length 3, max 5 and startFromZero false yield three
		// different values from 1 to 5.
		while (i < length) {
			int tmp = random.nextInt(max);
			if (!array.contains(startFromZero ? tmp : tmp + 1)) {
				if (startFromZero)
					array.add(tmp);
				else
					array.add(tmp + 1);
				i++;
			}
		}

		return array;
	}
	
	public static boolean isNetWorkAvailable(Context context) {
	    boolean available = false;
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    if (connManager.getActiveNetworkInfo() != null) {
	        available = connManager.getActiveNetworkInfo().isAvailable();
	    }

	    return available;
	}
	
	/**
	 * 根据指定的图像路径获取图像，如果URL为HTTP形式，则首先自动从网络上下载到缓存目录
	 * @param url 图像的路径，可以为本地路径或者HTTP路径。
	 * @param cacheDir 缓存文件的目录
	 * @return 图像的Drawable对象
	 * @throws IOException
	 */
	public static final Drawable loadDrawable(String url, String cacheDir)
			throws IOException {
		//如果url是网络地址，则先下载到cache目录中，再装载
		Drawable drawable;
		// This prefix check is case-sensitive, unlike the lowercase check in the one-argument
		// overload. For example, cacheDir /data/c and an address whose path is /img/a.png map to
		// /data/c/img/a.png, which is downloaded on the first call and read from disk afterwards.
		// If the download fails the file stays absent and the result is null.
		if (url.startsWith("http://")) {//取得URL文件名、目录路径
			URL myUrl = new URL(url);
			String cacheFile = cacheDir + myUrl.getPath();
			File file = new File(cacheFile);
			if (!isInsideDir(new File(cacheDir), file)) {//不在缓存目录内，直接从网络装载
				drawable = loadDrawable(url);
			} else if (!file.exists()) {//如果文件不在，则下载
				downloadFile(url, cacheFile);//下载文件
				drawable = loadDrawable(cacheFile);//装载图像
			} else {//文件已存在，直接装载
				drawable = loadDrawable(cacheFile);
			}
		} else {//直接装载图像
			drawable = loadDrawable(url);
		}
		return drawable;
	}

	/**
	 * Compares canonical paths, so . and .. segments are resolved first. The trailing separator
	 * stops /data/cache2/x from counting as inside /data/cache. A URL path such as /../x.png lands
	 * outside the directory and is loaded straight from the network.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * 装载图像。url为HTTP地址时从网络获取，否则从本地文件装载。
	 * 
	 * @param url
	 *            图像的网络路径或本地路径
	 * @return 图像的Drawable对象，失败时为null
	 */
	public static final Drawable loadDrawable(String url) {
		Drawable drawable = null;
		try {
			
			// Network images are decoded straight from the response stream, with no caching. A
			// missing local file or any exception returns null.
			if (url.toLowerCase().startsWith("http://")) {
				XqmHttpClient httpClient = new XqmHttpClient();
				HttpResponse response = httpClient.get(url);
				drawable = Drawable.createFromStream(
						response.getEntity().getContent(), null);
			} else {
				File file = new File(url);
				if (file.exists()) {
					Bitmap bm = BitmapFactory.decodeFile(url);
					drawable = new BitmapDrawable(bm);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 从指定的url下载文件到saveAs里。
	 * 
	 * @param url
	 * @param saveAs
	 *            如果未指定路径，则保存到当前目录
	 */
	public static void downloadFile(String url, String saveAs) {
		try {
			XqmHttpClient httpClient = new XqmHttpClient();
			byte[] body = httpClient.getBody(url);

			File file;
			String fileName = saveAs;
			//重建目录
			if (saveAs.indexOf('/') >= 0) {
				String path = extractDirectoryPath(saveAs);
				fileName = extractFileName(saveAs);
				if (path.equals("")) {
					file = new File(fileName);
				} else {
					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					file = new File(dir, fileName);
				}
			} else {
				file = new File(fileName);
			}
			//写入文件
			FileOutputStream output = new FileOutputStream(file);
			try {
				output.write(body);
			} catch (IOException e) {
				// A partly written file is removed so that a later loadDrawable call does not
				// treat it as cached.
				file.delete();
				throw e;
			} finally {
				output.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据路径，提取目录部分。如果是目录路径，则返回空串，而不是根目录。<br>
	 * 如 /etc/init.d/apache，则返回/etc/init.d
	 * 
	 * @param path
	 *            文件完整路径
	 * @return 文件所在目录的完整路径，不包含文件名
	 */
	public static String extractDirectoryPath(String path) {

		//如果为""、null或"/"，则返回空串
		if (path == null || path.equals("") || path.equals("/"))
			return "";

		//以最后一个斜杠之前的部分作为目录路径
		int lastSlashPos = path.lastIndexOf('/');
		String s;
		if (lastSlashPos >= 0)
			s = path.substring(0, lastSlashPos);
		else
			s = "";
		return s;
	}

	/**
	 * 从文件全路径名中提取出文件名。如/a/b/c.txt，结果为c.txt
	 * 
	 * @param path
	 * @return
	 */
	public static String extractFileName(String path) {

		if (path == null) {
			return null;
		}
		// Backslashes count as separators here, so a\b\c.txt gives c.txt. A path that ends in a
		// slash gives an empty string.
		String newpath = path.replace('\\', '/');
		int start = newpath.lastIndexOf("/");
		if (start == -1) {
			start = 0;
		} else {
			start = start + 1;
		}
		return newpath.substring(start, newpath.length());
	}
	
	public static int addMian(Context context, int add) {
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		// Adds add to the stored count (a negative value subtracts), starting from 0 when the key
		// is absent, and returns the new total. addQu does the same under its own key.
		int count = s.getInt("mian", 0);
		count += add;
		s.edit().putInt("mian", count).commit();
		return count;
	}
	
	public static int addQu(Context context, int add) {
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		int count = s.getInt("qu", 0);
		count += add;
		s.edit().putInt("qu", count).commit();
		return count;
	}
}
