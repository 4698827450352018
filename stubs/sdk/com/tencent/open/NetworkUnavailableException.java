// Stand-in for the Tencent QQ open SDK: error raised when an API request finds no network.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException(String message) {
		super(message);
	}
}
