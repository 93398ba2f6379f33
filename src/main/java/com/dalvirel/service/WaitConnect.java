/*
 * Accepts TCP connections on a port at the bind address on its own thread and hands each one to a
 * new MessageReceiver, with the listener and context. stop() clears the running flag and closes
 * the server socket, so a blocked accept() throws and run() ends.
 */
package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.util.MyLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WaitConnect implements Runnable {

    private MessageInterface listener;
    private int portNumber;
    private Context context;
    private ServerSocket socket;
    private boolean isRunning;
    protected String bind = System.getProperty("flightchat.here.bind", "0.0.0.0");

    public WaitConnect(int port, MessageInterface listener, Context context){
        portNumber = port;
        this.listener = listener;
        this.context = context;
    }

    public void start(){
        new Thread(this).start();
    }

    public void stop(){
        isRunning = false;
        // The server socket exists only once run() has created it, so there is nothing to close
        // before that.
        if(socket != null){
            try {
                socket.close();
            } catch (IOException e) {
                MyLog.p(e);
            }
        }
    }

    @Override
    public void run() {
        isRunning = true;
        try {
            // Up to 50 pending connections can queue while the loop is starting receivers.
            socket = new ServerSocket(portNumber, 50, InetAddress.getByName(bind));
            while(isRunning){
                    Socket incoming = socket.accept();
                    if(incoming != null){
                        MessageReceiver m = new MessageReceiver(incoming, listener, context);
                        m.start();
                    }
            }
        } catch (Exception e) {
            MyLog.p(e);
        }

    }
}
