/*
 * Reads one framed message from a connected socket on its own thread once start() is called. The
 * frame is a length header, then a UTF-8 JSON body of that length, then, for some message types,
 * raw image bytes whose sizes are given by fields in the JSON. Images are read one after another
 * from the same stream, so they must be taken in the order the sender wrote them. Each image is
 * saved through ImageUtils. The parsed JSON and the sender's host address are then handed to the
 * MessageInterface listener.
 */
package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.User;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver implements Runnable {
	private Socket socket;
	private MessageInterface listener;
	private Context context;

	
	public MessageReceiver(Socket socket, MessageInterface listener, Context context) {
		this.socket = socket;
		this.listener = listener;
		this.context = context;
	}

	public void start() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		// check if there is data in socket
		
		try {
	    	// Up to 16 header bytes are read, but only the first four are parsed, as a
	    	// little-endian int. For example, bytes 2A 00 00 00 give a length of 42.
	    	ByteBuffer byteBuffer = ByteBuffer.allocate(16);
	    	byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	        InputStream inputStream = socket.getInputStream();
	        inputStream.read(byteBuffer.array());
	        int length = byteBuffer.getInt();
	        MyLog.e("Receive", "length:" + length);
	        int MAX_LENGTH = 256;
	        // A negative length skips this whole block, including the listener call and the two
	        // close calls at its end.
	        if (length >= 0) {
				int i = 0;
	        	String receivedStr = "";
				byte[] receivedBytes = new byte[MAX_LENGTH];
				ByteArrayBuffer received = new ByteArrayBuffer(0);
				/* read up to length bytes, MAX_LENGTH at a time, as they arrive */
				int totalRead;
				// Each read takes at most 256 bytes and never goes past the declared length, so
				// image bytes that follow the body stay in the stream. For a length of 600 the
				// reads are 256, 256 and 88. The loop also stops if the stream ends.
				while (received.length() < length && (totalRead = inputStream.read(receivedBytes, 0,
						Math.min(MAX_LENGTH, length - received.length()))) > -1) {
					i++;
					received.append(receivedBytes, 0, totalRead);
				}
				String body = new String(received.toByteArray(), "UTF-8");
				receivedStr += body;
				MyLog.e("Receive: " + i, "Data: " + i + " : " + body);
	        	// A zero-length body gives an empty string, which skips parsing and the listener.
	        	if (receivedStr.length() > 0) {
					JSONObject data = new JSONObject(receivedStr);
					String msgType =  data.getString("type");
					// The four size fields are read in a fixed order and saved as senderID plus
					// "_" plus the avatar names for slots 1 to 4. A field that is absent or null
					// consumes no bytes.
					if ("profile".equals(msgType)) {	//save all images sent by this user
						String senderID = data.getString("senderID");
						saveImage( inputStream, data,  "avatar",  User.getAvatarName(1), senderID );
						saveImage( inputStream, data,  "image1",  User.getAvatarName(2), senderID );
						saveImage( inputStream, data,  "image2",  User.getAvatarName(3), senderID );
						saveImage( inputStream, data,  "image3",  User.getAvatarName(4), senderID );
					}
					       
					if ( "message".equals(msgType) ) {
						// The "data" field holds a ChatMessage as a JSON string. If its text
						// equals "Send Image", ignoring case, the image bytes sized by "imagesize"
						// are saved as "msg_" plus the message id plus ".png".
						ChatMessage msg = new Gson().fromJson(data.getString("data"), ChatMessage.class);
						if ("Send Image".equalsIgnoreCase(msg.getMessage()) ) {
							//Save Image
							MyLog.d("Get New Message", "Save Image" );
							saveImage( inputStream, data,  "imagesize",  "msg_"+msg.getMsgId()+".png" );
						}
					}
					// Called only after any image bytes have been consumed.
					listener.onMessageReceived(data, socket.getInetAddress()
							.getHostAddress());
				}
	        
				inputStream.close();
	            socket.close();
	        }
			
		} catch (Exception e) {
			MyLog.p(e);
		}
	}
	
	private void saveImage( InputStream inputStream, JSONObject data, String param, String imageName ) {
		try {
			if (!data.isNull(param) ) {
				int imageSize = data.getInt(param);
				MyLog.d("Get New Message", "Save Image: "+ imageSize );
				writeFile(inputStream, imageSize, imageName);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.p(e);
		}
		
	}
	/**
	 * Prefixes the file name with the sender id. For example, id "u7" and name "a.jpg" become
	 * "u7_a.jpg".
	 */
	private void saveImage( InputStream inputStream, JSONObject data, String param, String image, String senderID ) {
		try {
			if (!data.isNull(param) ) {
				int imageSize = data.getInt(param);
				String imageName = senderID+"_"+image;
				writeFile(inputStream, imageSize, imageName);
			}
			
		} catch (JSONException e) {
			MyLog.p(e);
		}

	}
	/**
	 * Reads up to imageSize bytes and stops early only if the stream ends. The bytes are consumed
	 * even when the name is rejected below, which keeps any following image aligned with its own
	 * bytes.
	 */
	private void writeFile( InputStream inputStream, int imageSize, String imageName  ) {
		try {
			ByteArrayBuffer buff = new ByteArrayBuffer(0);
			int totalRead = 0;
			byte[] body = new byte[imageSize];
			
			while (buff.length() < imageSize && (totalRead = inputStream.read(body, 0, imageSize - buff.length())) > -1) {
						buff.append(body, 0, totalRead);
			}
			
			MyLog.d("totalRead", totalRead +"");

			if (!isPlainFileName(imageName)) {
				MyLog.d("Get New Message", "Invalid image name: " + imageName);
				return;
			}
		   	ImageUtils.saveBitmap(context, buff.toByteArray(),
		   			imageName);
		} catch (IOException e) {
				MyLog.p(e);
		}
	} 

	/**
	 * Accepts only a bare name with no directory part. "a/b.png" is rejected because
	 * File.getName() gives "b.png". Null, empty, names containing a backslash, "." and ".." are
	 * also rejected.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& name.equals(new File(name).getName())
				&& name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

}
