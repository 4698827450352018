/*
 * Builds one Apache HttpClient with a pooled connection manager, an http-only scheme registry and
 * a 10 second limit on connecting, on waiting for a pooled connection and on reading. get and post
 * return the raw response, so the caller reads or consumes its entity to free the pooled
 * connection. getBody and getBodyString read the whole body themselves and release it on a non-200
 * status.
 */
package com.syvitra.fkdt.tools;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * 对 Apache HttpClient 的简单封装。连接和读取都限时 10 秒，不设代理。
 */
public class XqmHttpClient {
	private static final int TIMEOUT = 10 * 1000;

	private HttpClient mClient;

	public XqmHttpClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT)
				.setConnectionRequestTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT)
				.build();
		// 服务器都是 http 地址；只注册 http，也避开系统自带的旧版 org.apache.http 的 SSL 类
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// Because only http is registered, an https URL fails when executed.
		mClient = HttpClientBuilder.create().setConnectionManager(manager).setDefaultRequestConfig(config).build();
	}

	public HttpResponse get(String url) throws ClientProtocolException, IOException {
		return mClient.execute(new HttpGet(url));
	}

	// 以表单（UTF-8）提交
	public HttpResponse post(String url, List<NameValuePair> params) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		// Parameters are percent-encoded as UTF-8 bytes, so non-ASCII values survive the form
		// body.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return mClient.execute(post);
	}

	// 返回整个响应体（没有响应体时为空数组）；状态码不是 200 时抛出 HttpResponseException
	public byte[] getBody(String url) throws ClientProtocolException, IOException {
		HttpResponse response = get(url);
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			// Consuming the body hands the connection back to the pool before the status is
			// reported.
			EntityUtils.consume(response.getEntity());
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		// A 200 reply with no entity yields an empty array here and an empty string in
		// getBodyString.
		if (response.getEntity() == null) {
			return new byte[0];
		}
		return EntityUtils.toByteArray(response.getEntity());
	}

	// 状态码不是 200 时返回 null
	public String getBodyString(String url) throws ClientProtocolException, IOException {
		HttpResponse response = get(url);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			return null;
		}
		if (response.getEntity() == null) {
			return "";
		}
		// UTF-8 is used only when the Content-Type names no charset.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
