package com.dalvirel.service;

import org.json.JSONObject;

/**
 * Receives a JSON payload together with the address of its sender.
 */
public interface BroadcastInterface {
    /**
     * Called when a message is received
     *
     * @param object
     *            json object that was received
     * @param address
     *            address of sender
     */
    public void onReceiveData(JSONObject object, String address);
}
