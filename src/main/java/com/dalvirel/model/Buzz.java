/*
 * Gson model of a buzz between two users. It carries a status string matching one of the STATUS
 * constants, an optional message, and a ping clue for each side. getPingClue picks the clue of
 * whichever party is not the signed-in user in AppSession.
 */
package com.dalvirel.model;

import com.google.gson.annotations.SerializedName;

public class Buzz {

    /**
     * Expected values of the status field, which is a plain string rather than an enum.
     */
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_DELETE = "delete";
    public static final String STATUS_BLOCK = "block";
    public static final String STATUS_CANCEL = "cancel";
    public static final String STATUS_PENDING = "pending";
    @SerializedName("id")
    int id;
    @SerializedName("creator")
    User creator;
    @SerializedName("to")
    User to;
    @SerializedName("message")
    ChatMessage message;
    @SerializedName("creation_date")
    String createDate;
    @SerializedName("status")
    String status;

    @SerializedName("creator_ping")
    String creator_ping;

    @SerializedName("to_ping")
    String to_ping;

    /**
     * Mapped from the JSON key "is_reveal"; it stays false when that key is absent.
     */
    @SerializedName("is_reveal")
    boolean isReveal;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public User getTo() {
        return to;
    }

    public void setTo(User to) {
        this.to = to;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    /**
     * Compares user ids ignoring case. When the session user created the buzz, to_ping is
     * returned; otherwise creator_ping is returned. Both creator and the session user must be set,
     * or this throws NullPointerException.
     */
    public String getPingClue() {
        if (creator.getUserID().equalsIgnoreCase(AppSession.getInstance().getUser().getUserID())) {
            return to_ping;
        } else {
            return creator_ping;
        }
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public boolean isReveal() {
        return isReveal;
    }

    public void setReveal(boolean isReveal) {
        this.isReveal = isReveal;
    }
}
