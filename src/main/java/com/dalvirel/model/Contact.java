/*
 * A conversation entry stored by ORMLite whose target is either a ChatGroup or a User. The
 * ItemGroup detail is not a column, so setDetail and updateDetail serialize it with Gson into data
 * and record type and detailID. getDetail rebuilds the detail from data on first use after a row
 * is loaded, choosing the class by type.
 */
package com.dalvirel.model;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Contact {

    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_CONNECTING = 2;
    public static final int STATUS_DISCONNECT = 3;
    public static final int STATUS_CLOSED = 4;
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_USER = 1;
    @DatabaseField(generatedId = true)
    int _id;
    @DatabaseField
    int status;
    @DatabaseField
    String detailID;
    @DatabaseField
    int type;

    @DatabaseField
    String lastMessage = "";
    @DatabaseField
    private Date lastUpdate;

    @DatabaseField
    boolean unRead;

    //Save detail data
    @DatabaseField
    String data;
    /**
     * Not persisted; getDetail rebuilds it from data.
     */
    ItemGroup detail;

    public Contact() {
        // Overrides the "" initializer, so a new contact has no last message until one is set.
        // ORMLite uses this no-argument constructor when it loads rows.
        this.lastMessage = null;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public ItemGroup getDetail() {
        if (detail == null && data != null && data.length() > 0) {
            Gson gson = new Gson();
            // TYPE_GROUP (0) parses a ChatGroup, and any other type parses a User. A restored
            // group has an empty users list and no scan result, because those fields are
            // transient.
            if (type == TYPE_GROUP) {
                detail = gson.fromJson(data, ChatGroup.class);
            } else {
                detail = gson.fromJson(data, User.class);
            }
        }
        return detail;
    }

    public void setDetail(ItemGroup _detail) {
        this.detail = _detail;
        Gson gson = new Gson();
        if (detail instanceof ChatGroup) {
            this.type = TYPE_GROUP;
            data = gson.toJson(detail);
        } else {
            this.type = TYPE_USER;
            data = gson.toJson(detail);
        }

        // Requires a non-null detail; detailID becomes its item id.
        this.detailID = detail.getItemId();
    }

    /**
     * Re-serializes the current detail after it has been changed in place, so the data column
     * matches it before the row is saved. The detail must already be set.
     */
    public void updateDetail() {
        Gson gson = new Gson();
        if (detail instanceof ChatGroup) {
            this.type = TYPE_GROUP;
            data = gson.toJson(detail);
        } else {
            this.type = TYPE_USER;
            data = gson.toJson(detail);
        }

        this.detailID = detail.getItemId();
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getItemName() {
        // Loads the detail lazily. A contact with neither data nor detail throws
        // NullPointerException on the next call.
        if (detail == null) {
            detail = getDetail();
        }
        return detail.getItemName();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContactID() {
        return detailID;
    }

    public boolean isUnRead() {
        return unRead;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
