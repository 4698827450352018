// Stand-in for the Tencent QQ open SDK: error raised when an API request answers with a bad HTTP status.
package com.tencent.open;

public class HttpStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpStatusException(String message) {
		super(message);
	}
}
