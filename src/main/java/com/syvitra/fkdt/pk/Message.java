/*
 * Models one message to or from the battle server as an id, an action name and a JSON data object.
 * Setters fill it, updateAttribute edits the data object in place, and toString() builds the wire
 * JSON from the current values.
 */
package com.syvitra.fkdt.pk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与对战服务器往来的一条消息。toString() 就是线上传输的 JSON：
 * {"id":..,"action":"..","data":{..}}，由 MessageEncoder 发出、MessageDecoder 解析。
 */
public class Message {
	private long id;
	private String action;
	/**
	 * Starts empty so updateAttribute works before any setData; setData swaps in the caller's
	 * object itself.
	 */
	private JSONObject data = new JSONObject();

	public void setId(long id) {
		this.id = id;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}

	// 写入 data 中的一个字段，值为 null 时移除该字段
	public void updateAttribute(String key, Object value) {
		try {
			data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("action", action);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
