package com.dalvirel.service;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Websocket client used by NearbyChatService; it hands on to Java-WebSocket. The listener is called
 * on the socket's own thread. Each connect() opens a new socket, so it can be called again after an
 * error or a disconnect.
 */
public class WebSocketClient {

	public interface Listener {
		public void onConnect();

		public void onMessage(String message);

		public void onMessage(byte[] data);

		public void onDisconnect(int code, String reason);

		public void onError(Exception error);
	}

	URI mURI;
	Listener mListener;
	/**
	 * Sent with every handshake; a repeated header name keeps its last value.
	 */
	Map<String, String> mHeaders = new HashMap<String, String>();
	org.java_websocket.client.WebSocketClient mSocket;

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		mURI = uri;
		mListener = listener;
		for (BasicNameValuePair header : extraHeaders) {
			mHeaders.put(header.getName(), header.getValue());
		}
	}

	public void connect() {
		// A socket still in its handshake is not open yet, so a second call during it opens
		// another socket.
		if (isConnected()) {
			return;
		}
		mSocket = new org.java_websocket.client.WebSocketClient(mURI, mHeaders) {

			@Override
			public void onOpen(ServerHandshake handshake) {
				mListener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				mListener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// Copies position to limit, so the listener gets its own array.
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// The remote flag is dropped, so the listener cannot tell which side closed.
				mListener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				mListener.onError(ex);
			}
		};
		// Returns at once; the outcome arrives as onConnect or onError on the socket's thread.
		mSocket.connect();
	}

	public void disconnect() {
		if (mSocket != null) {
			// mSocket stays set after close, but isConnected turns false, so connect() can open a
			// new one.
			mSocket.close();
		}
	}

	public boolean isConnected() {
		return mSocket != null && mSocket.isOpen();
	}
}
