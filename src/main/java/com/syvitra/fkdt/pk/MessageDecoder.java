/*
 * Splits the inbound byte stream into frames of a 4-byte length followed by that many UTF-8 bytes,
 * then reads each frame's JSON into a Message with its id, action and data. Returning null leaves
 * the unread bytes buffered, and FrameDecoder calls decode again as more data arrives.
 */
package com.syvitra.fkdt.pk;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDecoder extends FrameDecoder {

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer) throws Exception {
		if (buffer.readableBytes() < 4) {
			return null; // 包头长度字段尚未收全。
		}

		// getInt only peeks, so readerIndex stays put and a partial frame is retried whole; a
		// length of 10 waits for 14 readable bytes.
		int dataLength = buffer.getInt(buffer.readerIndex());
		if (dataLength < 0) {
			// Drops all buffered bytes, since after a bad length no later frame start can be
			// found.
			buffer.skipBytes(buffer.readableBytes());
			throw new CorruptedFrameException("negative length: " + dataLength);
		}
		if (buffer.readableBytes() - 4 < dataLength) {
			return null; // 包体尚未收全，等待更多数据。
		}

		buffer.skipBytes(4);
		byte[] decoded = new byte[dataLength];
		buffer.readBytes(decoded);

		String msg = "";

		try {
			msg = new String(decoded, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Message message = new Message();
		try {
			JSONObject json = new JSONObject(msg);
			message.setId(json.getLong("id"));
			message.setAction(json.getString("action"));
			message.setData(json.getJSONObject("data"));
		} catch (JSONException e) {
			return null; // 包体不是完整的消息，丢弃这一帧。
		}

		return message;
	}
}
