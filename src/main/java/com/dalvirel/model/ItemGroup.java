/*
 * Common view of a chat target, implemented by ChatGroup and User, giving its id, display name,
 * Wi-Fi scan result, ownership and unread state.
 */
package com.dalvirel.model;

import android.net.wifi.ScanResult;

public interface ItemGroup {

    public String getItemId();

    public String getItemName();

    public ScanResult getWifiInfo();

    public void setWifiInfo(ScanResult wifiInfo);

    public void setUnread(boolean unread);

    public boolean isUnread();

    public void setLastMessage(String message);

    public void setLastUpdateTime(String time);

    public void setIsOwner(boolean isOwner);

    public boolean isOwner();
}
