/*
 * Checks that a Message survives Netty's encoder and decoder unchanged, and that the decoder waits
 * for a whole length-prefixed frame before it yields a Message.
 */
package com.syvitra.fkdt.pk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFrameTest {

	@Test
	public void frameRoundTripsThroughEncoderAndDecoder() throws Exception {
		Message message = new Message();
		message.setId(7);
		message.setAction("UseItem");
		message.updateAttribute("msg", "来，与我大战三百回合！");
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new MessageEncoder());
		encoder.offer(message);
		ChannelBuffer frame = encoder.poll();
		// The first int is the length of the bytes after it, so it equals the readable size minus
		// its own 4 bytes.
		assertEquals(frame.readableBytes() - 4, frame.getInt(0));

		// a frame that arrives in two pieces is decoded once it is whole
		DecoderEmbedder<Message> decoder = new DecoderEmbedder<Message>(new MessageDecoder());
		// Six bytes cover the 4-byte length and only 2 bytes of the body, which is too little for
		// a message.
		decoder.offer(frame.slice(0, 6));
		assertNull(decoder.poll());
		decoder.offer(frame.slice(6, frame.readableBytes() - 6));
		Message back = decoder.poll();
		assertEquals("UseItem", back.getAction());
		assertEquals("来，与我大战三百回合！", back.getData().getString("msg"));
	}
}
