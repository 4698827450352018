/*
 * Turns outbound objects into buffers: a Message becomes its toString() text as UTF-8 behind a
 * 4-byte length, the frame MessageDecoder reads, while any other object is written as raw bytes
 * without a length.
 */
package com.syvitra.fkdt.pk;

import android.util.Log;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class MessageEncoder extends OneToOneEncoder {

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		ChannelBuffer buf;

		if (!(msg instanceof Message)) {
			buf = ChannelBuffers.dynamicBuffer();
			// getBytes() with no argument uses the platform default charset.
			buf.writeBytes(msg.toString().getBytes());
			Log.v("zhangsan", "len:" + msg.toString().getBytes().length);
		} else {
			byte[] data = msg.toString().getBytes("UTF-8");
			int dataLength = data.length;
			Log.v("zhangsan", dataLength + ":" + new String(data));
			buf = ChannelBuffers.dynamicBuffer();
			// The length counts encoded bytes, not characters, so multibyte text frames correctly.
			buf.writeInt(dataLength);
			buf.writeBytes(data);
		}
		return buf;
	}
}
