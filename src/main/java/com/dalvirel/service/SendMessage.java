/*
 * Sends one JSON message to a peer over a raw TCP connection on a background thread, followed by
 * any image bytes. run() connects from the local bind address and reads the profile images (for
 * "profile" messages) and an optional chat attachment through readFile. readFile also stores each
 * file's byte size in the JSON. run() then writes a 16-byte length header, the UTF-8 JSON, and the
 * raw file bytes. Call send() to start it; failures are logged, not thrown to the caller.
 */
package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.User;
import com.dalvirel.util.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessage implements Runnable {

    private String address;
    private int port;
    private JSONObject message;
    private Context context;
    private ChatMessage chatMessage;
    protected String bind = System.getProperty("flightchat.here.bind", "0.0.0.0");

    public SendMessage(String address, int port, JSONObject message, Context context){
        this.address = address;
        this.port = port;
        this.message = message;
        this.context = context;
    }

    /**
     * Only this constructor sets chatMessage; with the other one it stays null and run() reads no
     * attachment.
     */
    public SendMessage(String address, int port, JSONObject message, Context context, ChatMessage chatMessage){
        this.address = address;
        this.port = port;
        this.message = message;
        this.context = context;
        this.chatMessage = chatMessage;
    }

    /**
     * Each call starts a new thread running run(), so the caller never blocks on the network.
     */
    public void send(){
        new Thread(this).start();
    }


    @Override
    public void run() {

        // Local port 0 asks for any free ephemeral port; try-with-resources closes the socket even
        // when a later step throws.
        try (Socket socket = new Socket(InetAddress.getByName(address), port, InetAddress.getByName(bind), 0)) {
            OutputStream os = socket.getOutputStream();



            byte[] avatar = null, image1 = null, image2 = null, image3 = null, imageAttached = null;

            String type = message.getString("type");
            if("profile".equals(type)){
                // Files come from User.getAvatarName with indexes 1 to 4 and are recorded under
                // the avatar, image1, image2 and image3 size keys.
                avatar = readFile(message, User.getAvatarName(1), "avatar");
                image1 = readFile(message, User.getAvatarName(2), "image1");
                image2 = readFile(message, User.getAvatarName(3), "image2");
                image3 = readFile(message, User.getAvatarName(4), "image3");
            }

            if (chatMessage != null && chatMessage.getAttachImage() != null){
                // The attachment's size goes under the "imagesize" key.
                imageAttached = readFile(message, chatMessage.getAttachImage().getAbsolutePath(), "imagesize");
            }

            MyLog.e("Send", message.toString());

            // The files must be read before this line because readFile adds their size fields to
            // message; serializing earlier would send JSON without them. Length counts UTF-8
            // bytes, not characters, so "éa" gives 3.
            byte[] data = message.toString().getBytes("UTF-8");
            int length = data.length;
            MyLog.e("Send lengh", "length: " + length);

            // 16-byte header holding the little-endian payload length
            ByteBuffer byteBuffer = ByteBuffer.allocate(4*4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Example: 300 bytes of JSON give header bytes 2C 01 00 00 followed by twelve zero
            // bytes, since only the first of the four ints is written.
            byteBuffer.putInt(length);
            os.write(byteBuffer.array());

            os.write(data);

            // Write order must match the size fields: avatar, image1, image2, image3, then the
            // attachment. A file that could not be opened has no size field and is not written.
            if("profile".equals(type)){
                if (avatar != null) os.write(avatar);
                if (image1 != null) os.write(image1);
                if (image2 != null) os.write(image2);
                if (image3 != null) os.write(image3);
            }

            if(imageAttached != null){
                os.write(imageAttached);
            }

            os.close();

            socket.close();

        } catch (Exception e) {
            MyLog.d("SendMessage", "Can not send message");
            e.printStackTrace();
            MyLog.p(e);
        }
    }

    /**
     * Stores the size under label before allocating the array, so if opening the file or storing
     * the size throws, image is never assigned and null is returned.
     */
    public byte[] readFile(JSONObject message, String filename, String label){
        byte[] image = null;
        try {
            FileInputStream fin = new FileInputStream(new File(filename));
            File file = new File(filename);
            int sizeImage = (int) file.length();
            message.put(label, sizeImage);
            MyLog.d("Send image", "Size: " + sizeImage);
            image = new byte[sizeImage];
            fin.read(image);
            fin.close();
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.p(e);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.p(e);
        }

        return image;
    }
}
