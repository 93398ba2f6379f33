/*
 * A chat group that is both a Gson model and an ItemGroup built from a Wi-Fi scan; setWifiInfo
 * derives its id and name from the network SSID. The member list and the scan result are
 * transient, so toString's JSON and any copy serialized by Gson carry only the id, the name and
 * the flags. getItemName reads AppSession to add a member count when this is the session user's
 * current group. The unread, last-message and update-time calls from ItemGroup are accepted and
 * ignored.
 */
package com.dalvirel.model;

import android.net.wifi.ScanResult;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChatGroup implements ItemGroup {
    /**
     * SSID prefix that setWifiInfo strips out to form the group name.
     */
    public static final String PRE_WIFI_GROUP = "F2CG";
    public static final String PRE_WIFI_PASSWORD = "FLIGHTCHAT";
    public static final String PRE_WIFI_PRI = "F2CP";
    @SerializedName("group_id")
    String id;
    @SerializedName("group_name")
    String name;
    @SerializedName("isJoin")
    boolean isJoin;
    /**
     * Has no SerializedName, so Gson uses the field name "isOwner" as its key.
     */
    boolean isOwner;
    boolean isConnected = false;
    @SerializedName("isClosed")
    boolean isClosed = false;

    /**
     * Being transient, this is neither written nor read by Gson, so a deserialized group starts
     * with this fresh empty list.
     */
    transient List<User> users = new ArrayList<User>();
    transient ScanResult wifiInfo;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addUser(User u) {
        // The membership test relies on User.equals, so a user that counts as equal to one already
        // present is not added a second time.
        if (!users.contains(u)) {
            users.add(u);
        }
    }

    public void removeUsers(User u) {
        users.remove(u);
    }

    @Override
    public String getItemId() {
        return this.id;
    }

    @Override
    public String getItemName() {

        if (AppSession.getInstance().getUser() != null && AppSession.getInstance().getUser().getCurrentGroup() != null) {
            if (this.getItemId().equalsIgnoreCase(AppSession.getInstance().getUser().getCurrentGroup().getItemId())) {
                // The count is users.size() plus one. Two members and the name "Lounge" give
                // "(3)Lounge".
                return "(" + (users.size() + 1) + ")" + name;
            }
        }
        return name;
    }

    @Override
    public boolean isUnread() {
        return false;
    }

    @Override
    public void setUnread(boolean unread) {

    }

    @Override
    public void setLastMessage(String message) {
    }

    @Override
    public void setLastUpdateTime(String time) {
    }

    public boolean isJoin() {
        return isJoin;
    }

    public void setJoin(boolean isJoin) {
        this.isJoin = isJoin;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChatGroup) {
            ChatGroup other = (ChatGroup) o;
            // Ids are compared ignoring case, so "F2CGa" and "F2CGA" count as the same group.
            return other.getItemId().equalsIgnoreCase(this.getItemId());
        }
        return super.equals(o);
    }

    @Override
    public ScanResult getWifiInfo() {
        return wifiInfo;
    }

    @Override
    public void setWifiInfo(ScanResult wifiInfo) {
        this.wifiInfo = wifiInfo;
        // An SSID of "F2CGLounge" gives the name "Lounge", while the id keeps the full
        // "F2CGLounge". replace removes every occurrence of the prefix, not only a leading one.
        name = wifiInfo.SSID.replace(PRE_WIFI_GROUP, "");
        id = wifiInfo.SSID;
    }

    @Override
    public boolean isOwner() {
        return isOwner;
    }

    @Override
    public void setIsOwner(boolean _owner) {
        this.isOwner = _owner;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }
}
