/*
 * Keeps one Netty TCP connection to the battle server. The constructor builds the pipeline and
 * connects from a separate thread, and onConnectDone records the outcome. sendMessage writes,
 * queues or drops each outgoing message depending on the state, and close shuts everything down.
 * mPending is both the send queue and the lock that guards mState, mClosed and mConnectFuture, so
 * state checks and queue changes never interleave. Inbound messages are decoded on Netty threads
 * and posted to the main thread for PkManager.
 */
package com.syvitra.fkdt.pk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * 与对战服务器的 TCP 连接。收到的消息交给主线程上的 PkManager 处理；
 * 连上之前发送的消息先排队，连上后按顺序写出。
 */
public class MessageClient {
	private static final String TAG = "MessageClient";
	/**
	 * mState leaves CONNECTING once, when the connect future completes, and never goes back.
	 */
	private static final int CONNECTING = 0, CONNECTED = 1, FAILED = 2;

	private final NioClientSocketChannelFactory mFactory;
	private final List<Message> mPending = new ArrayList<Message>();	// 也用作锁
	/**
	 * Null until the connect thread takes the lock; close reads it under the same lock.
	 */
	private ChannelFuture mConnectFuture;
	private int mState = CONNECTING;
	private boolean mClosed = false;

	public MessageClient(final String host, final int port) {
		mFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
		final ClientBootstrap bootstrap = new ClientBootstrap(mFactory);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new MessageDecoder(), new MessageEncoder(), new MessageHandler());
			}
		});
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		// 域名解析会阻塞，不能在主线程做，所以在单独的线程里发起连接
		new Thread(new Runnable() {
			@Override
			public void run() {
				InetSocketAddress address = new InetSocketAddress(host, port);
				// Connecting under the lock means close either runs first, so this returns, or
				// sees mConnectFuture set and cancels it.
				synchronized (mPending) {
					if (mClosed) {
						return;
					}
					mConnectFuture = bootstrap.connect(address);
					// If the future is already done, the listener runs here on this thread; the
					// monitor is reentrant, so onConnectDone can take the lock again.
					mConnectFuture.addListener(new ChannelFutureListener() {
						@Override
						public void operationComplete(ChannelFuture future) {
							onConnectDone(future);
						}
					});
				}
			}
		}, TAG).start();
	}

	private void onConnectDone(ChannelFuture future) {
		synchronized (mPending) {
			if (!future.isSuccess()) {
				mState = FAILED;
				Log.e(TAG, "connect failed, " + mPending.size() + " message(s) dropped", future.getCause());
				mPending.clear();
				return;
			}
			mState = CONNECTED;
			// Flushing while holding the lock keeps queued messages ahead of any later direct
			// write from sendMessage.
			for (Message message : mPending) {
				future.getChannel().write(message);
			}
			mPending.clear();
		}
	}

	// 已连上就直接写；还在连接就排队；连接失败或已关闭则丢弃并记日志
	public void sendMessage(Message message) {
		synchronized (mPending) {
			if (mClosed || mState == FAILED) {
				Log.e(TAG, "not connected, message dropped: " + message);
			} else if (mState == CONNECTED) {
				mConnectFuture.getChannel().write(message);
			} else {
				mPending.add(message);
			}
		}
	}

	public void close() {
		ChannelFuture future;
		synchronized (mPending) {
			mClosed = true;
			mPending.clear();
			future = mConnectFuture;
		}
		// The lock is released before waiting for the channel to close, so a Netty thread entering
		// onConnectDone cannot block against this wait.
		if (future != null) {
			future.cancel();
			future.getChannel().close().awaitUninterruptibly();
		}
		mFactory.releaseExternalResources();
	}

	// 把解码出的每条消息转到主线程交给 PkManager
	private static class MessageHandler extends SimpleChannelUpstreamHandler {
		private final Handler mMainHandler = new Handler(Looper.getMainLooper());

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			// The cast relies on MessageDecoder producing Message objects.
			final Message message = (Message) e.getMessage();
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					PkManager.getInstance().handleRecieveMsg(message);
				}
			});
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			Log.e(TAG, "channel error", e.getCause());
			e.getChannel().close();
		}
	}
}
