// Stand-in for the Tencent QQ open SDK (Tencent): a plain local sign-in service with one
// account (openid/nickname/avatar from system properties qq.openid, qq.nickname, qq.avatar).
// Login hands out a random token, the user info request answers that account, invite/story
// report success for a signed-in session, and pay never pays (always cancelled).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.open.HttpStatusException;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static final String TAG = "Tencent";
	private static final String DEFAULT_OPENID = "qq-local-player";
	private static final String DEFAULT_NICKNAME = "本机玩家";
	private static final String EXPIRES_IN = "7776000";
	private static final String PATH_SIMPLE_USERINFO = "user/get_simple_userinfo";

	private final String mAppId;
	private String mOpenId;
	private String mAccessToken;
	private long mExpiresAt;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		Log.d(TAG, "createInstance: appId=" + appId);
		return new Tencent(appId);
	}

	/**
	 * Unlike the SDK, whose login opens QQ's authorization and reports back through
	 * onActivityResult, this stub shows nothing. It posts a random token for the account in the
	 * qq.* system properties to the main thread.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		Log.d(TAG, "login: appId=" + mAppId + ", scope=" + scope);
		postMain(new Runnable() {
			@Override
			public void run() {
				String openId = accountOpenId();
				String token = UUID.randomUUID().toString();
				synchronized (Tencent.this) {
					mOpenId = openId;
					mAccessToken = token;
					mExpiresAt = System.currentTimeMillis() + Long.parseLong(EXPIRES_IN) * 1000L;
				}
				if (listener == null) {
					return;
				}
				JSONObject values = new JSONObject();
				try {
					values.put("openid", openId);
					values.put("access_token", token);
					values.put("expires_in", EXPIRES_IN);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
					return;
				}
				listener.onComplete(values);
			}
		});
	}

	public synchronized void logout(Context context) {
		Log.d(TAG, "logout");
		mOpenId = null;
		mAccessToken = null;
		mExpiresAt = 0;
	}

	public synchronized boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
	}

	public synchronized void setOpenId(String openId) {
		mOpenId = openId;
	}

	public synchronized String getOpenId() {
		return mOpenId;
	}

	/** Sets the token; a positive expiry (in seconds from now) makes the session valid. */
	public synchronized void setAccessToken(String token, String expiresInSeconds) {
		mAccessToken = token;
		long seconds = 0;
		try {
			seconds = expiresInSeconds == null ? 0 : Long.parseLong(expiresInSeconds.trim());
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		mExpiresAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
	}

	/**
	 * The SDK sends this request to the open API over the network. This stub answers only
	 * user/get_simple_userinfo, locally, and any other path gets an HttpStatusException.
	 */
	public void requestAsync(final String path, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		Log.d(TAG, "requestAsync: " + httpMethod + " " + path);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (!PATH_SIMPLE_USERINFO.equals(path)) {
					listener.onHttpStatusException(
							new HttpStatusException("http status code error:404 (" + path + ")"), state);
					return;
				}
				JSONObject info = new JSONObject();
				try {
					info.put("nickname", System.getProperty("qq.nickname", DEFAULT_NICKNAME));
					info.put("figureurl_qq_2", accountAvatar());
				} catch (JSONException e) {
					listener.onJSONException(e, state);
					return;
				}
				listener.onComplete(info, state);
			}
		}, "Tencent-requestAsync").start();
	}

	/** Payment is not available: always answered as not paid. */
	public void pay(Activity activity, final IUiListener listener) {
		Log.d(TAG, "pay: not available, cancelled");
		if (listener == null) {
			return;
		}
		postMain(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}

	public void invite(Activity activity, Bundle params, IUiListener listener) {
		Log.d(TAG, "invite");
		reportShare(listener);
	}

	public void story(Activity activity, Bundle params, IUiListener listener) {
		Log.d(TAG, "story");
		reportShare(listener);
	}

	/** Results are delivered directly to the listeners, so there is nothing to do here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void reportShare(final IUiListener listener) {
		if (listener == null) {
			return;
		}
		final boolean valid = isSessionValid();
		postMain(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(new JSONObject());
				} else {
					listener.onError(new UiError(-1, "未登录", null));
				}
			}
		});
	}

	private static String accountOpenId() {
		return System.getProperty("qq.openid", DEFAULT_OPENID);
	}

	private static String accountAvatar() {
		String avatar = System.getProperty("qq.avatar");
		if (avatar != null) {
			return avatar;
		}
		return "http://www.game-host.example/avatar/" + accountOpenId() + ".png";
	}

	private static void postMain(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
