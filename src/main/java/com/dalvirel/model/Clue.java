/*
 * Up to three clue words plus their creator, a ping id, a location and a mask. Gson reads them
 * from the JSON keys "clue1" to "clue3" and the others, and toJsonString writes them back. The
 * getters format the words either with or without the third word. displayTime is a local counter
 * raised by increaseDisplayTime.
 */
package com.dalvirel.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Clue {

    /**
     * The class has no no-argument constructor, so Gson builds instances without running any
     * constructor. These "" defaults therefore apply only to objects made in code; words absent
     * from the JSON stay null.
     */
    @SerializedName("clue1")
    private String firstWord = "";
    @SerializedName("clue2")
    private String secondWord = "";
    @SerializedName("clue3")
    private String thirdWord = "";

    @SerializedName("creator")
    private User user;
    private int displayTime = 0;

    @SerializedName("id")
    int pingID;

    @SerializedName("latitude")
    double latitude;
    @SerializedName("longitude")
    double longitude;

    @SerializedName("mask_obj")
    Mask maskObj;

    /**
     * The mask id as sent under "mask"; maskObj carries the full object from "mask_obj".
     */
    @SerializedName("mask")
    int maskId;

    public Clue(String first_word, String second_word) {
        super();
        this.firstWord = first_word;
        this.secondWord = second_word;
    }

    /**
     * Reads indexes 0 to 2, so fewer than three values throws ArrayIndexOutOfBoundsException. A
     * call with exactly two strings resolves to the two-argument constructor instead.
     */
    public Clue(String... clues) {
        super();
        this.firstWord = clues[0];
        this.secondWord = clues[1];
        this.thirdWord = clues[2];
    }

    public String[] getClues() {
        return new String[]{this.firstWord, this.secondWord, thirdWord};
    }

    public String getFirstWord() {
        return firstWord;
    }

    public void setFirstWord(String firstWord) {
        this.firstWord = firstWord;
    }

    public String getSecondWord() {
        return secondWord;
    }

    public void setSecondWord(String secondWord) {
        this.secondWord = secondWord;
    }

    public String getThirdWord() {
        // Turns null into "" so callers can concatenate the word or measure its length without a
        // null check.
        if (thirdWord == null) {
            return "";
        }
        return thirdWord;
    }

    public void setThirdWord(String thirdWord) {
        this.thirdWord = thirdWord;
    }

    public String toString() {
        return firstWord + " " + secondWord + " " + thirdWord;
    }

    public String getFirstTwoWordsString() {
        return firstWord + " " + secondWord;
    }

    public String getThreeWordsString() {
        String rs = firstWord + " " + secondWord;
        // The third word is appended only when it is non-empty. ("red", "fast", "") gives "red
        // fast", and ("red", "fast", "car") gives "red fast car".
        if (thirdWord != null && thirdWord.length() > 0) {
            rs += " " + thirdWord;
        }
        return rs;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Return person created it.
     */
    public User getUser() {
        return user;
    }

    public int getDisplayTime() {
        return displayTime;
    }

    /**
     * Increase display time.
     */
    public void increaseDisplayTime() {
        this.displayTime++;
    }

    public void setDisplayTime(int value) {
        this.displayTime = value;
    }

    public int getPingID() {
        return pingID;
    }

    public void setPingID(int pingID) {
        this.pingID = pingID;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public int getMaskId() {
        return maskId;
    }

    public void setMaskId(int maskId) {
        this.maskId = maskId;
    }

    public Mask getMaskObj() {
        return maskObj;
    }

    public void setMaskObj(Mask maskObj) {
        this.maskObj = maskObj;
    }
}
