package com.dalvirel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A sponsor logo from the server: its name and image URL.
 */
public class Logo {

    /**
     * Gson fills these fields; a missing key leaves null.
     */
    @SerializedName("name")
    String name;

    @SerializedName("logo")
    String logo;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}
