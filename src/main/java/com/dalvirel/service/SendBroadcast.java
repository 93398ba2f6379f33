/*
 * Sends and receives JSON by UDP broadcast. start runs the receive loop on its own thread, binding
 * portNumber and passing each datagram, decoded as UTF-8 JSON, to the delegate with the sender's
 * address, and also opens a second socket on a free port for sendMessage. Host and bind address
 * come from system properties and default to the limited broadcast address and all interfaces.
 */
package com.dalvirel.service;

import com.dalvirel.util.MyLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.json.JSONObject;

public class SendBroadcast implements Runnable {
  protected String host = System.getProperty("flightchat.here.broadcast", "255.255.255.255");
  protected String bind = System.getProperty("flightchat.here.bind", "0.0.0.0");
  private DatagramSocket socket;
  private boolean isRunning;
  private int portNumber;
  private BroadcastInterface delegate;
  private byte[] buffer;
  /**
   * 65536 bytes holds any UDP payload; the one buffer is reused, and each packet is decoded to a
   * String before the next receive overwrites it.
   */
  private static final int BUFFER_LENGTH = 65536;

  private DatagramSocket sendSocket;

  public SendBroadcast(int portNumber, BroadcastInterface delegate) {
    this.delegate = delegate;
    this.isRunning = false;
    this.portNumber = portNumber;
    buffer = new byte[BUFFER_LENGTH];
  }

  public void start() {
    new Thread(this).start();
    try {
      // Port 0 lets the system pick a free port; on a SocketException the error is only logged and
      // sendSocket stays null.
      sendSocket = new DatagramSocket(new InetSocketAddress(bind, 0));
    } catch (SocketException e) {
      MyLog.p(e);
    }
  }

  /**
   * Closing the receive socket makes a blocked receive throw, which ends the loop through the
   * outer catch.
   */
  public void stop() {
    isRunning = false;
    if (sendSocket != null) {
      sendSocket.close();
    }
    if (socket != null) {
      socket.close();
    }
  }

  @Override
  public void run() {
    isRunning = true;
    try {
      socket = new DatagramSocket(portNumber, InetAddress.getByName(bind));
      while (isRunning) {
        DatagramPacket packet = new DatagramPacket(buffer, BUFFER_LENGTH);
        socket.receive(packet);
        try {
          // Only the packet's length is decoded; malformed JSON is logged and the loop keeps
          // receiving.
          String jsonString = new String(buffer, 0, packet.getLength(), "UTF-8");
          JSONObject data = new JSONObject(jsonString);
          delegate.onReceiveData(data, packet.getAddress().getHostAddress());
        } catch (Exception e) {
          MyLog.p(e);
        }
      }
    } catch (Exception e) {
      MyLog.p(e);
      if (socket != null) {
        socket.close();
      }
    }
  }
 
  /**
   * Each send runs on a new thread because Android forbids network calls on the main thread;
   * synchronized covers only starting that thread.
   */
  public synchronized void sendMessage(final JSONObject data) {
    new Thread(new Runnable() {
      public void run() {
        try {
          byte[] dataInBytes = data.toString().getBytes("UTF-8");
          DatagramPacket packet = new DatagramPacket(dataInBytes, dataInBytes.length);
          packet.setAddress(InetAddress.getByName(host));
          packet.setPort(portNumber);

          sendSocket.send(packet);

        } catch (Exception ex) {
          MyLog.d("Socket", "Can not send data");
          MyLog.p(ex);
        }
      }
    }).start();
  }
}
