/*
 * Keeps the signed-in player's profile (nickname, avatar URL and decoded avatar bitmap) in one
 * shared instance and talks to the user server over HTTP. init restores the profile from default
 * preferences and from the cached avatar file. setUserInfo updates and saves the name and URL.
 * register posts them with the stored open id, saves the id the server returns, then calls login,
 * which sends that id with device and app details. downloadMyHead fetches the avatar URL and
 * writes the JPEG that init decodes later, so init must run before it.
 */
package com.syvitra.fkdt.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syvitra.fkdt.pk.PkManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
	
	private static final String HOST = "http://user.quizserver.example/user";
	
	private static AccountManager mInstance = null;
	
	private String nickName = null;
	private String avatarUrl = null;
	private Bitmap avatar = null;
	/**
	 * Path of the local avatar file, set only by init. downloadMyHead writes this file and init
	 * decodes it, so the field stays null until init has run.
	 */
	private String headPath = null;
	
	private AccountManager() {}
	
	public static AccountManager getInstance() {
		if (mInstance == null) {
			mInstance = new AccountManager();
		}
		return mInstance;
	}
	
	/**
	 * Reads the same default preferences that setUserInfo writes, so a name or URL saved earlier
	 * comes back here. Missing keys leave the fields null.
	 */
	public void init(Context context) {
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		nickName = s.getString("nickName", null);
		avatarUrl = s.getString("avatarUrl", null);
		String path = headPath = context.getFilesDir() + "/myhead.jpg";
		File file=new File(path);
		if (file.exists()) {
			avatar = BitmapFactory.decodeFile(path);
		}
	}
	
	/**
	 * Returns true once the server reply holds an id, even if the login that follows fails.
	 * Network, protocol or JSON errors and a reply without an id all give false.
	 */
	public boolean register(Context context){
		try {
			SharedPreferences s = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			// 1.构造注册消息
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("openId", s.getString("qq_open_id", "")));
			params.add(new BasicNameValuePair("avatarUrl", avatarUrl));
			params.add(new BasicNameValuePair("name", nickName));
			// 2.通过HttpClient将注册消息发送至UserServer
			XqmHttpClient httpClient = new XqmHttpClient();
			HttpResponse response = httpClient.post(HOST + "/tencent/import", params);
			// 3.接收注册结果
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String strTemp = "";
			String body = "";
			while ((strTemp = br.readLine()) != null) {
				body += strTemp;
			}
			br.close();
			Log.v("jinwei", "register response" + body);
			//1.把注册成功的Json信息解析出来
			JSONObject jObj = new JSONObject(body);      

			try {
				// uid用于游戏登录
				PkManager.getInstance().setUid(jObj.getString("id"));
				// The id must be committed before login runs, because login reads it back from
				// this preferences key.
				s.edit().putString("id", jObj.getString("id")).commit();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			login(context);
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Sends the stored id (an empty string if register has not stored one), the device id, the app
	 * version name, brand and model, and the OS release. The reply is only logged, so true means
	 * the request completed, not that the server accepted it.
	 */
	public boolean login(Context context) {
		try {
			
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			SharedPreferences s = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			// 1.构造login消息
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", s.getString("id", "")));
			params.add(new BasicNameValuePair("deviceId", tm.getDeviceId()));
			params.add(new BasicNameValuePair("appVersion",
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
			params.add(new BasicNameValuePair("machine", Build.BRAND + " " + Build.MODEL));
			params.add(new BasicNameValuePair("os", "Android"));
			params.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
			// 2.通过HttpClient将login消息发送至UserServer
			XqmHttpClient httpClient = new XqmHttpClient();
			HttpResponse response = httpClient.post(HOST + "/customer/login", params);
			// 3.接收login结果
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String strTemp = "";
			String body = "";
			while ((strTemp = br.readLine()) != null) {
				body += strTemp;
			}
			br.close();
			Log.v("jinwei", "login send:" + params.toString());
			Log.v("jinwei", "login response" + body);
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void getUserInfo() {
	}
	
	/**
	 * Updates memory and preferences together so that the next init restores the same values. Each
	 * key is committed separately.
	 */
	public void setUserInfo(String name, String avatarurl, Context context) {
		nickName = name;
		avatarUrl = avatarurl;
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		s.edit().putString("nickName", nickName).commit();
		s.edit().putString("avatarUrl", avatarUrl).commit();
	}

	public void downloadMyHead() {
		XqmHttpClient httpClient = new XqmHttpClient();
		try {
			byte[] b = httpClient.getBody(avatarUrl);
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			// If the bytes do not decode as an image, the call ends before the in-memory avatar or
			// the cached file is touched.
			if (bitmap == null) {
				return;
			}
			// getAvatar returns the new bitmap before the file is written, so a failed write still
			// leaves the in-memory avatar updated.
			AccountManager.getInstance().setAvatar(bitmap);
			File file=new File(headPath);
			BufferedOutputStream bos= new BufferedOutputStream(new FileOutputStream(file));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public Bitmap getAvatar() {
		return avatar;
	}
	
	public void setAvatar(Bitmap bitmap) {
		avatar = bitmap;
	}
	
}
