/*
 * A selectable invite row with an avatar, name and id; the constructor takes the avatar first, and
 * each new row starts unchecked.
 */
package com.dalvirel.model;

public class InviteItem {

    public String name;
    public String id;
    public String avatar;
    public boolean check;

    public InviteItem(String avatar, String name, String id) {
        this.avatar = avatar;
        this.name = name;
        this.id = id;
        check = false;
    }

}
