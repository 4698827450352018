/*
 * Wraps the Tencent SDK in one process-wide instance. init creates the SDK client. Then tryLogin
 * restores a cached session from default SharedPreferences, or login runs the SDK login flow,
 * stores the openid, token and expiry, and chains into getUserInfo. The in-memory openId and token
 * set there feed two kinds of call: the share, invite and profile calls, which check ready first,
 * and the plain HTTP calls to the game server for friends and matches. A friend id list, filled by
 * initFriendIds and then addFriendIds, supplies up to three picks for getRandomFriendIds. Two
 * listener base classes log SDK failures and pass successful results to a doComplete override.
 */
package com.syvitra.fkdt.qq;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.syvitra.fkdt.ChooseModeActivity;
import com.syvitra.fkdt.HomeActivity;
import com.syvitra.fkdt.MyActivity;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.XqmHttpClient;
import com.syvitra.fkdt.tools.XqmUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QqManager {

	private static final String TAG = "fkdt";
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private static final String SCOPE = "all";
	/**
	 * Keys in default SharedPreferences. QQ_EXPIRES_IN holds an absolute epoch time in
	 * milliseconds as a string, and the last two keys are public so other classes can read the
	 * cached id and token.
	 */
	private static final String QQ_LOGIN = "qq_login";
	private static final String QQ_EXPIRES_IN = "qq_expires_in";
	public static final String QQ_OPEN_ID = "qq_open_id";
	public static final String QQ_LOGIN_TOKEN = "qq_login_token";
	
	/**
	 * Null until init runs, and every other SDK call dereferences it, so init must come first.
	 */
	private Tencent mTencent;
	
	/**
	 * Created lazily by getInstance, with no locking.
	 */
	private static QqManager mInstance;
	/**
	 * Epoch milliseconds of the last completed pay callback; stays 0 until one arrives.
	 */
	private long mLastPayTime = 0;
	/**
	 * Set by tryLogin and the login callbacks, with the token also replaced by pay; read by
	 * getOpenId and by every game-server request.
	 */
	private String openId = null, token = null;
	
	
	/**
	 * Null until initFriendIds runs; addFriendIds needs it to exist.
	 */
	private ArrayList<String> mFriendIds;
	
	private QqManager() { }
	
	public static QqManager getInstance() {
		if(mInstance == null) {
			mInstance = new QqManager();
		}
		return mInstance;
	}
	
	public void init(HomeActivity context) {
		mTencent = Tencent.createInstance(APP_ID, context);
	}
	
	/**
	 * Returns true only when a cached login exists and has more than 10 seconds left. For example,
	 * a stored expiry of now + 3,600,000 ms gives diff 3600, so the SDK gets the cached openid and
	 * token with expires_in "3600". QQ_EXPIRES_IN must hold a number whenever QQ_LOGIN is true,
	 * and login keeps this by writing the flag after the other keys.
	 */
	public boolean tryLogin(Activity context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		if(prefs.getBoolean(QQ_LOGIN, false)) {
			long expiresTime = Long.parseLong(prefs.getString(QQ_EXPIRES_IN, ""));
			// Integer division turns the remaining milliseconds into whole seconds; a past expiry
			// gives a negative value, which fails the check below.
			long diff = (expiresTime - System.currentTimeMillis()) / 1000;
			Log.v(TAG, "tryLogin:" + diff);
			if(diff > 10) {
				openId = prefs.getString(QQ_OPEN_ID, null);
				token = prefs.getString(QQ_LOGIN_TOKEN, null);
				mTencent.setOpenId(openId);
				mTencent.setAccessToken(token, "" + diff);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With no valid session, starts the SDK login UI and, on success, caches the result and
	 * fetches the profile. With a valid session it logs out and calls itself, which relies on
	 * logout leaving isSessionValid false so the second call takes the first branch.
	 */
	public void login(final HomeActivity context) {
		if (!mTencent.isSessionValid()) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					try {
						// The activity is notified before the response is parsed, so it hears back
						// even if the fields below are missing.
						context.notifyBack();
						
						openId = values.getString("openid");
						token = values.getString("access_token");
						
						prefs.edit().putString(QQ_OPEN_ID, openId).commit();
						// expires_in is a count of seconds. For example, 7776000 gives now +
						// 7,776,000,000 ms, stored as an absolute time for tryLogin to compare
						// against.
						long expire = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
						prefs.edit().putString(QQ_EXPIRES_IN, "" + expire).commit();
						prefs.edit().putString(QQ_LOGIN_TOKEN, token).commit();
						// The flag is committed last, so tryLogin only sees a cached login after
						// the id, expiry and token were committed.
						prefs.edit().putBoolean(QQ_LOGIN, true).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs even when parsing failed; getUserInfo then stops at ready if the SDK
					// holds no session.
					getUserInfo(context);
				}
				
			};
			mTencent.login(context, SCOPE, listener);
		} else {
			mTencent.logout(context);
			// 这样可以直接跳到登录界面
			login(context);
		}
	}
	
	/**
	 * Same flow as the HomeActivity overload, for a ChooseModeActivity caller; getUserInfo accepts
	 * both activities as MyActivity.
	 */
	public void login(final ChooseModeActivity context) {
		if (!mTencent.isSessionValid()) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					try {
						context.notifyBack();
						
						openId = values.getString("openid");
						token = values.getString("access_token");
						
						prefs.edit().putString(QQ_OPEN_ID, openId).commit();
						long expire = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
						prefs.edit().putString(QQ_EXPIRES_IN, "" + expire).commit();
						prefs.edit().putString(QQ_LOGIN_TOKEN, token).commit();
						prefs.edit().putBoolean(QQ_LOGIN, true).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					getUserInfo(context);
				}
				
			};
			mTencent.login(context, SCOPE, listener);
		} else {
			mTencent.logout(context);
			// 这样可以直接跳到登录界面
			login(context);
		}
	}
	
	/**
	 * Opens the SDK pay UI. On completion it records the time for getLastPayTime and replaces the
	 * in-memory token with the returned access_token, without writing it to preferences.
	 */
	public void pay(Activity context) {
		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				mLastPayTime = System.currentTimeMillis();
				Log.v(TAG, "pay complete:" + mLastPayTime);
				try {
					token = values.getString("access_token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		mTencent.pay(context, listener);
	}
	
	public void invite(final Activity context) {
		// Without a valid session and an openid, the call is dropped and only a log line is
		// written.
		if(!ready()) return;
    	Bundle params = new Bundle();
    	params.putString("picurl", "http://www.game-host.example/ic_launcher100.png");
        //特别描述
    	params.putString("desc", "2013年最好玩的知识对战游戏，全面挑战您的知识面，一起来对战吧，少年！");
    	params.putString("act", "进入应用");
    	
    	BaseUiListener uiListener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				// The reward of 2 each is granted only from the completion callback, never on
				// cancel or error.
				XqmUtils.addMian(context, 2);
				XqmUtils.addQu(context, 2);
				Toast.makeText(context, "邀请成功，送您2个免答和2个去错，赶快去挑战吧！", Toast.LENGTH_LONG).show();
			}
		};
		mTencent.invite(context, params, uiListener);
	}
	
	/**
	 * Posts a story through the SDK. receiver is added to the parameters only when it is non-null,
	 * and the reward is granted only when fromShop is true and the share completes.
	 */
	public void share(final Activity context, final boolean fromShop, String msg, String[] receiver) {
		
		if(!ready()) return;
    	Bundle params = new Bundle();
    	params.putString("title", "来自疯狂答题");
    	params.putString("description", msg);
    	params.putString("pics", "http://www.game-host.example/ic_launcher100.png");
        //特别描述
    	params.putString("summary", "2013年最好玩的知识对战游戏，全面挑战您的知识面，一起来对战吧，少年们！");
    	params.putString("act", "进入应用");
    	
    	if(receiver != null) {
    		params.putStringArray("receiver", receiver);
    	}
    	
    	BaseUiListener uiListener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				if(fromShop) {
					// 总商店调过来，变量fromShop才为真
					XqmUtils.addMian(context, 2);
					XqmUtils.addQu(context, 2);
					Toast.makeText(context, "分享成功，送您2个免答和2个去错，赶快去挑战吧！", Toast.LENGTH_LONG).show();
				}
			}
		};
		mTencent.story(context, params, uiListener);
	}
	
	
	public String getOpenId() {
		return openId;
	}
	
	/**
	 * Fetches the profile asynchronously. On success it hands the nickname and avatar URL to
	 * AccountManager, then registers, notifies the activity and downloads the head image, in that
	 * order. A missing field throws JSONException, which skips every later step.
	 */
	public void getUserInfo(final MyActivity context) {
		if(!ready()) return;
		BaseApiListener apiListener = new BaseApiListener() {
			@Override
			protected void doComplete(JSONObject response, Object state) {
				super.doComplete(response, state);
				
				try {
					AccountManager.getInstance().setUserInfo(response.getString("nickname"), response.getString("figureurl_qq_2"), context);
					AccountManager.getInstance().register(context);
					context.notifyBack();
					AccountManager.getInstance().downloadMyHead();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		mTencent.requestAsync("user/get_simple_userinfo", null, "GET", apiListener, null);
	}

	/**
	 * Returns the boxed pay time; 0 means no pay has completed since the instance was created.
	 */
	public Long getLastPayTime() {
		return mLastPayTime;
	}
	
	/**
	 * Shared precondition for the SDK calls: the session must be valid and the SDK must hold an
	 * openid.
	 */
	private boolean ready() {
		boolean ready = mTencent.isSessionValid() && mTencent.getOpenId() != null;
		if(!ready) {
			Log.v(TAG, "login and get openId first, please!");
		}
		return ready;
	}
	
	/**
	 * Runs the GET on the calling thread and returns the raw body, or null if the request throws.
	 */
	public String getAppFriends(Activity context) {
		XqmHttpClient httpclient = new XqmHttpClient();
		
		String result = null;
		
		try {
			// openId and token are appended to the query string without URL encoding.
			String url = "http://user.game-server.example/user/tencent/getAppFriends?openId=" + openId + "&accessToken=" + token;
			result = httpclient.getBodyString(url);
			Log.v(TAG, "getAppFriends res:" + result);
			
		} catch (ClientProtocolException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		return result;
	}
	
	public Tencent getTencent() {
		return mTencent;
	}
	
	/**
	 * Posts a new match with the caller's openId as sourceId and reads the reply only to log it.
	 * Failures are printed, and nothing is returned to the caller.
	 */
	public void startGame(String targetId, String question, String result) {
		HttpResponse response;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("sourceId", openId));
			nameValuePairs.add(new BasicNameValuePair("targetId", targetId));
			nameValuePairs.add(new BasicNameValuePair("questions", question));
			nameValuePairs.add(new BasicNameValuePair("result", result));
			
			XqmHttpClient httpClient = new XqmHttpClient();
			response = httpClient.post("http://user.game-server.example/user/match/start", nameValuePairs);
			
			// readLine strips line breaks, so the lines are joined with no separator; temp starts
			// empty, so the first pass adds nothing.
			BufferedReader br= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = "", res="";
			while(temp != null) {
				res += temp;
				temp = br.readLine();
			}
			Log.v(TAG, "startGame send:" + nameValuePairs.toString());
			Log.v(TAG, "startGame response" + res);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the match-list body for the current openId, or null when the request throws.
	 */
	public String getGameList() {
		try {
			XqmHttpClient httpclient = new XqmHttpClient();
			return httpclient.getBodyString("http://user.game-server.example/user/matchList/get/" + openId);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Posts the reply to a match; as in startGame, the response is only logged.
	 */
	public void acceptGame(String matchId, String result) {
		HttpResponse response;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("matchId", matchId));
			nameValuePairs.add(new BasicNameValuePair("result", result));
			
			XqmHttpClient httpClient = new XqmHttpClient();
			response = httpClient.post("http://user.game-server.example/user/match/reply", nameValuePairs);
			BufferedReader br= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = "", res="";
			while(temp != null) {
				res += temp;
				temp = br.readLine();
			}
			Log.v(TAG, "acceptGame send:" + nameValuePairs.toString());
			Log.v(TAG, "acceptGame response" + res);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a view request for a match and only logs the answer.
	 */
	public void viewGame(String matchId) {
		HttpResponse response;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("matchId", matchId));
			
			XqmHttpClient httpClient = new XqmHttpClient();
			response = httpClient.post("http://user.game-server.example/user/match/view", nameValuePairs);
			BufferedReader br= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = "", res="";
			while(temp != null) {
				res += temp;
				temp = br.readLine();
			}
			Log.v(TAG, "viewGame send:" + nameValuePairs.toString());
			Log.v(TAG, "viewGame response" + res);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any earlier list, so calling it again discards every id added so far.
	 */
	public void initFriendIds() {
		mFriendIds = new ArrayList<String>();
	}

	/**
	 * Duplicates are kept; the new id is not checked against existing ones.
	 */
	public void addFriendIds(String id) {
		mFriendIds.add(id);
	}
	
	/**
	 * Picks up to three friend ids for a match. It returns null when the list is missing or empty.
	 * With one or two friends the whole list is returned and hisId is left out. Otherwise
	 * XqmUtils.getRandom(3, size, true) supplies indexes; when hisId is given it takes slot 0, and
	 * the first random picks that differ from it fill the rest.
	 */
	public String[] getRandomFriendIds(String hisId) {
		String[] ret = null;
		
		if(mFriendIds==null || mFriendIds.isEmpty()) {
			return ret;
		}
		if(1 == mFriendIds.size()) {
			ret = new String[]{mFriendIds.get(0)};
			return ret;
		}
		if(2 == mFriendIds.size()) {
			ret = new String[]{mFriendIds.get(0), mFriendIds.get(1)};
			return ret;
		}
		
		ret = new String[3];
		ArrayList<Integer> array = XqmUtils.getRandom(3, mFriendIds.size(), true);
		if(hisId == null) {
			ret[0] = mFriendIds.get(array.get(0));
			ret[1] = mFriendIds.get(array.get(1));
			ret[2] = mFriendIds.get(array.get(2));
			return ret;
		}
		
		// hisId 排在第一位，其余位置跳过与他相同的好友
		ret[0] = hisId;
		// For example, random picks [A, B, C] give [A, B, C] when hisId is A, [B, A, C] when hisId
		// is B, and [D, A, B] when hisId is D.
		if(hisId.equals(mFriendIds.get(array.get(0)))) {
			ret[1] = mFriendIds.get(array.get(1));
			ret[2] = mFriendIds.get(array.get(2));
			return ret;
		}
		ret[1] = mFriendIds.get(array.get(0));
		if(hisId.equals(mFriendIds.get(array.get(1)))) {
			ret[2] = mFriendIds.get(array.get(2));
			return ret;
		}
		ret[2] = mFriendIds.get(array.get(1));
		
		return ret;
	}

	/**
	 * Base class for async SDK API requests. onComplete logs the response and forwards it to
	 * doComplete, while every failure callback only logs or does nothing, so subclasses see
	 * successes only.
	 */
	private class BaseApiListener implements IRequestListener {

	    @Override
		public void onComplete(JSONObject response, Object state){
			Log.v(TAG, "IRequestListener.onComplete:" + response.toString());
			doComplete(response, state);
		}
		protected void doComplete(JSONObject response, Object state) { }

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) { }
		@Override
		public void onHttpStatusException(HttpStatusException arg0, Object arg1) { }
		@Override
		public void onIOException(IOException e, Object arg1){
			Log.v(TAG, "IRequestListener.onIOException:" + e.getMessage());
		}
		@Override
		public void onJSONException(JSONException e, Object arg1){
			Log.v(TAG, "IRequestListener.onJSONException:" + e.getMessage());
		}
		@Override
		public void onMalformedURLException(MalformedURLException e, Object arg1){
			Log.v(TAG, "IRequestListener.onMalformedURLException" + e.toString());
		}
		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) { }
		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) { }
		@Override
		public void onUnknowException(Exception arg0, Object arg1) { }
		
	}
	
	// 界面回调基类，子类覆盖 doComplete 处理返回结果
    private class BaseUiListener implements IUiListener { 

        /**
         * A caller gets no signal on error or cancel, because those callbacks below only log.
         */
        @Override
        public void onComplete(JSONObject response) {
			Log.v(TAG, "onComplete");
        	doComplete(response);
		}
		protected void doComplete(JSONObject values) { }

		@Override
		public void onError(UiError e) {
			Log.v(TAG, "onError:code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
        }

		@Override
		public void onCancel() {
			Log.v(TAG, "onCancel");
        }
    }

	/**
	 * Prints the requested host beside the session's peer host, then returns whatever the default
	 * hostname verifier decides.
	 */
	class MyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			System.out.println("Warning: URL Host: " + hostname
					+ " vs. " + session.getPeerHost());
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

	class MyX509TrustManager implements X509TrustManager {
		// 系统默认的证书校验
		private X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("no default X509TrustManager");
		}

		/**
		 * Both checks delegate to the default manager, so a chain is accepted exactly when the
		 * platform would accept it.
		 */
		public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
			defaultTrustManager().checkClientTrusted(cert, authType);
		}

		public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
			// cert[0] is read for logging first, so an empty chain throws before the default check
			// runs.
			System.out.println("cert: " + cert[0].toString()
					+ ", authType: " + authType);
			defaultTrustManager().checkServerTrusted(cert, authType);
		}

		/**
		 * Falls back to an empty array when no default manager can be built.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return defaultTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}  
	}
}
