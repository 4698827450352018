// Stand-in for the Tencent QQ open SDK: callback for UI operations (login, pay, invite, story).
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
