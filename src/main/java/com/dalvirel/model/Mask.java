package com.dalvirel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A ping mask from the server: its id and image URL.
 */
public class Mask {

    /**
     * Gson fills these; a missing id reads as 0.
     */
    @SerializedName("id")
    int id;

    @SerializedName("mask")
    String mask;

    public int getId() {
        return id;
    }

    public String getMask() {
        return mask;
    }
}
