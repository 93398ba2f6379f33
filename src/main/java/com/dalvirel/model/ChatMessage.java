/*
 * A chat message that plays three roles at once: a Gson mapping of server JSON through
 * SerializedName, an ORMLite table row through DatabaseField, and an in-memory carrier for
 * attachments and game requests. Only the fields marked DatabaseField are stored in the table; the
 * sender object, recipient, game request, attachment file and reveal flags live only in memory or
 * in JSON. Two ids coexist: _dbID is the local generated row key, and _syncId comes from the JSON
 * "id" and stays 0 when it is not set. In equals, msgId identifies the message whenever either
 * side's _syncId is 0.
 */
package com.dalvirel.model;

import com.dalvirel.util.MyLog;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.torrovo.utils.DateTimeUtils;

import java.io.File;
import java.util.Date;

public class ChatMessage {

    //Attach type
    public static final String ATTACH_TYPE_IMAGE = "picture";
    public static final String ATTACH_TYPE_VIDEO = "video";
    @DatabaseField
    @SerializedName("msgId")
    String msgId;
    /**
     * The JSON key "image" maps to this field.
     */
    @SerializedName("image")
    @DatabaseField
    private String attachUrl;
    String imageLocationPath;
    private int type = 0;
    @DatabaseField
    @SerializedName("message")
    private String message;
    @DatabaseField
    private Date time;

    @DatabaseField
    String messageID;

    @DatabaseField
    String friendID;

    //Attach image for sending
    File attachImage = null;

    /**
     * Generated by ORMLite on insert, and separate from the server id that getId returns.
     */
    @DatabaseField(generatedId = true)
    private int _dbID;

    /**
     * Filled from the JSON "id". getId and setId read and write this field, not _dbID.
     */
    @DatabaseField
    @SerializedName("id")
    int _syncId;

    @DatabaseField
    String senderId;

    /**
     * The JSON "creator" is parsed into a User but is not stored in the table. senderId keeps the
     * id column, so rows loaded from the database still know their sender.
     */
    @SerializedName("creator")
    private User sender;

    @DatabaseField
    @SerializedName("creation_date")
    String createDate;

    @SerializedName("game_request")
    GameRequest gameRequest;
    /**
     * Holds -1 while no game id has been set.
     */
    int gameId = -1;

    @DatabaseField
    boolean isSync = false;

    @SerializedName("to")
    private User to;

    @DatabaseField
    @SerializedName("toContact")
    String toContact;

    @SerializedName("clues")
    String senderClue;

    @SerializedName("is_reveal")
    boolean isRevealUser;

    @SerializedName("is_revealed_msg")
    boolean isRevealedMsg;

    @SerializedName("isGroup")
    @DatabaseField
    boolean isGroup;

    int typeChat;

    public ChatMessage() {
        super();
    }

    public ChatMessage(String message, Date time) {
        this.message = message;
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public Date getTime() {
        if (time == null) {
            // Parses createDate only while time is still null, then caches the result so later
            // calls skip the parse. A message built with an explicit time never reads createDate.
            time = DateTimeUtils.parsefromString(this.getCreateDate(), "y-M-d H:m:s");
        }
        return time;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
        // Keeps senderId, the stored column, in step with the sender object. A null sender leaves
        // the previous senderId in place.
        if (sender != null) {
            this.senderId = sender.getUserID();
        }
    }

    public File getAttachImage() {
        return attachImage;
    }

    public void setAttachImage(File attachImage) {
        this.attachImage = attachImage;
    }

    public int getId() {
        return _syncId;
    }

    public void setId(int id) {
        this._syncId = id;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getFriendID() {
        return friendID;
    }

    public void setFriendID(String friendID) {
        this.friendID = friendID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isMine() {
        // Uses the sender object when there is one; otherwise it uses the stored senderId, so rows
        // read from the database without a User still resolve. A session user must be set in
        // AppSession, or this throws NullPointerException.
        if (this.sender != null) {
            return AppSession.getInstance().getUser().getUserID().equalsIgnoreCase(sender.getUserID());
        } else {
            return AppSession.getInstance().getUser().getUserID().equalsIgnoreCase(senderId);
        }
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setGameRequest(GameRequest gameRound) {
        this.gameRequest = gameRound;
    }

    public GameRequest getGameRequest() {
        return gameRequest;
    }

    public String getImageLocationPath() {
        return imageLocationPath;
    }

    public void setImageLocationPath(String imageLocationPath) {
        this.imageLocationPath = imageLocationPath;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChatMessage) {
            ChatMessage other = (ChatMessage) o;
            // Logs both ids and both texts on every comparison, so list lookups across many
            // messages write many log lines.
            MyLog.d("equals", "compare message: " + other.getId() + "/" + this.getId());
            MyLog.d("equals", "compare message: " + other.getMessage() + "/" + this.getMessage());
            // Server ids decide equality only when both are non-zero; ids 5 and 5 match whatever
            // the text says. If either id is 0, the msgId strings are compared ignoring case. When
            // this message's msgId is null, control falls through to an identity comparison.
            if (other.getId() == 0 || this.getId() == 0) {
                if (this.getMsgId() != null) {
                    return this.getMsgId().equalsIgnoreCase(other.getMsgId());
                }
            } else {
                return other.getId() == this.getId();
            }
        }
        return super.equals(o);
    }

    public User getTo() {
        return to;
    }

    public void setTo(User to) {
        this.to = to;
    }

    public String getToContact() {
        return toContact;
    }

    public void setToContact(String toContact) {
        this.toContact = toContact;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean isSync) {
        this.isSync = isSync;
    }

    public String getSenderClue() {
        return senderClue;
    }

    public void setSenderClue(String senderClue) {
        this.senderClue = senderClue;
    }

    public boolean isRevealUser() {
        return isRevealUser;
    }

    public void setRevealUser(boolean isRevealUser) {
        this.isRevealUser = isRevealUser;
    }

    public boolean isRevealedMsg() {
        return isRevealedMsg;
    }

    public void setRevealedMsg(boolean isRevealedMsg) {
        this.isRevealedMsg = isRevealedMsg;
    }

    public int getTypeChat() {
        return typeChat;
    }

    public void setTypeChat(int typeChat) {
        this.typeChat = typeChat;
    }
}
