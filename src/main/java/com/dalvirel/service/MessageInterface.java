package com.dalvirel.service;

import org.json.JSONObject;

/**
 * Receives each decoded JSON message along with the host address of the socket it arrived on.
 */
public interface MessageInterface {
    /**
     * Called when a message is received
     * 
     * @param data
     *            json object that was received
     * @param address
     *            address of sender
     */
    public void onMessageReceived(JSONObject data, String address);
}
