/*
 * Carries one person's data for three uses: JSON through Gson under the SerializedName keys, a
 * local ORMLite row made of the DatabaseField fields, and an ItemGroup entry for lists. Buzz
 * state, mode, unread flag, last message and time describe a stored peer. Avatar URLs, pending
 * local photo paths and one current chat group ride along in memory. Identity for equals and
 * getItemId is the server userID, not the local _id.
 */
package com.dalvirel.model;

import android.net.wifi.ScanResult;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A person: the signed-in user (Gson, kept in preferences), a server user (Gson) or a buzzed or
 * here-mode peer stored with ORMLite where fields carry DatabaseField. _id is the local key; the
 * server "id" is userID. wifiInfo is transient.
 */
@DatabaseTable
public class User implements ItemGroup {

    /**
     * Generated by ORMLite when the row is created, and 0 before that. Without a SerializedName,
     * Gson uses the key _id.
     */
    @DatabaseField(generatedId = true)
    int _id;

    @DatabaseField
    @SerializedName("id")
    String userID;

    /**
     * token and uri are mapped for Gson only, so they are never stored in the local table.
     */
    @SerializedName("token")
    String token;

    @SerializedName("uri")
    String uri;

    @DatabaseField
    @SerializedName("first_name")
    String firstName;

    @DatabaseField
    @SerializedName("last_name")
    String lastName;

    @DatabaseField
    @SerializedName("about")
    String status;

    @DatabaseField
    @SerializedName("relationship_status")
    String relationship;

    @DatabaseField
    @SerializedName("dob")
    String birthdate;

    @DatabaseField
    @SerializedName("gender")
    int gender;

    /**
     * The search preferences, credits and star below are likewise Gson-only.
     */
    @SerializedName("target_gender")
    int targetGender;

    @SerializedName("min_age")
    int minAge;

    @SerializedName("max_age")
    int maxAge;

    @SerializedName("credits")
    int credits;

    @SerializedName("star")
    int star;

    @DatabaseField
    @SerializedName("avatar1")
    String avatar1;

    @DatabaseField
    @SerializedName("avatar2")
    String avatar2;

    @DatabaseField
    @SerializedName("avatar3")
    String avatar3;

    @DatabaseField
    @SerializedName("avatar4")
    String avatar4;

    // Local paths of captured photos waiting for upload, for avatars 1..4.
    String[] avatarLocationPath = new String[4];

    /**
     * Shown in place of the name until the peer is revealed; see getSuggestName.
     */
    @DatabaseField
    String clue;

    /**
     * The userID of whoever started the buzz, checked by buzzedYou.
     */
    @DatabaseField
    String senderBuzz;

    @DatabaseField
    int buzzID;

    // 1 = buzzed (pending), 2 = revealed, 3 = blocked
    @DatabaseField
    int state;

    @DatabaseField
    boolean accepted;

    @DatabaseField
    boolean typeReveal;

    @DatabaseField
    boolean deleted;

    // 0 = here mode, 1 = nearby mode
    @DatabaseField
    int mode;

    @DatabaseField
    boolean unread;

    @DatabaseField
    String lastMessage;

    // Sort and display time of the last event, set through setLastUpdateTime.
    @DatabaseField
    String createDate;

    /**
     * online, sync and isOwner are not table columns. Gson still writes them under their field
     * names.
     */
    boolean online;
    int sync;
    boolean isOwner;

    // The current group is held in groups, so clearing groups ends it.
    List<ChatGroup> groups = new ArrayList<ChatGroup>();
    /**
     * transient keeps the scan result out of Gson output, and it is not a column either.
     */
    transient ScanResult wifiInfo;

    public User() {
    }

    @Override
    public String toString() {
        // Gson writes every non-transient field, groups and pending photo paths included.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Users match by userID, ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        // Compares getUserID on both sides without case, so two objects with different _id values
        // but the same server id are equal.
        if (o instanceof User) {
            User other = (User) o;
            return other.getUserID().equalsIgnoreCase(this.getUserID());
        }
        // For any non-User argument this is Object's identity test, which yields false.
        return super.equals(o);
    }

    /**
     * Copies the profile fields and the current group only. _id, token, buzz state, mode and the
     * flags keep their values, so fresh server data refreshes a peer without touching its local
     * state.
     */
    public void copy(User user) {
        this.userID = user.userID;
        this.firstName = user.firstName;
        this.lastName = user.lastName;
        this.status = user.status;
        this.relationship = user.relationship;
        this.birthdate = user.birthdate;
        this.gender = user.gender;
        this.avatar1 = user.avatar1;
        this.avatar2 = user.avatar2;
        this.avatar3 = user.avatar3;
        this.avatar4 = user.avatar4;
        // Going through setCurrentGroup leaves this object with its own list rather than sharing
        // the source's.
        setCurrentGroup(user.getCurrentGroup());
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }

    public String getUri() {
        return uri;
    }

    /**
     * First and last name joined by a space; never null.
     */
    public String getName() {
        // A null first name becomes empty, and a null or empty last name adds nothing. So "Sam"
        // with no last name gives "Sam", never "Sam null".
        String name = firstName == null ? "" : firstName;
        if (lastName != null && lastName.length() > 0) {
            name += " " + lastName;
        }
        return name;
    }

    /**
     * The first word becomes the first name and the rest the last name, as the server keeps them.
     */
    public void setName(String name) {
        // Splits once on the first run of whitespace after trimming. "  Sam  Lee Ray " gives first
        // "Sam" and last "Lee Ray", and a single word leaves the last name empty. A null name
        // throws a NullPointerException.
        String[] parts = name.trim().split("\\s+", 2);
        this.firstName = parts[0];
        this.lastName = parts.length > 1 ? parts[1] : "";
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    // 0 = female, 1 = male
    public int getGender() {
        return gender;
    }

    // Equals the text of R.string.gender_male for men.
    public String getGenderString() {
        // Any value other than 1 reads as female, the same split getGender uses.
        return gender == 1 ? "Male" : "Female";
    }

    // 0 = female, 1 = male, 2 = both
    public int getTargetGender() {
        return targetGender;
    }

    public void setTargetGender(int targetGender) {
        this.targetGender = targetGender;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public int getStar() {
        return star;
    }

    /**
     * The name once revealed, otherwise the clue.
     */
    public String getSuggestName() {
        // Until state is 2 this returns the clue, which may be null.
        if (isReveal()) {
            return getName();
        }
        return clue;
    }

    public String getAvatar() {
        return avatar1;
    }

    public String getAvatar1() {
        return avatar1;
    }

    public void setAvatar1(String avatar1) {
        this.avatar1 = avatar1;
    }

    public String getAvatar2() {
        return avatar2;
    }

    public void setAvatar2(String avatar2) {
        this.avatar2 = avatar2;
    }

    public String getAvatar3() {
        return avatar3;
    }

    public void setAvatar3(String avatar3) {
        this.avatar3 = avatar3;
    }

    public String getAvatar4() {
        return avatar4;
    }

    public void setAvatar4(String avatar4) {
        this.avatar4 = avatar4;
    }

    public String[] getAvatars() {
        // A new array is built on every call, so writing into it leaves the user unchanged.
        return new String[]{avatar1, avatar2, avatar3, avatar4};
    }

    /**
     * URL of avatar 1..4.
     */
    public String getAvatarUrl(int i) {
        // The index is 1-based: 1 gives avatar1 and 4 gives avatar4, while 0 or 5 fall outside the
        // array and throw.
        return getAvatars()[i - 1];
    }

    public String getAvatarLocationPath(int i) {
        // Same 1-based index as getAvatarUrl, into the in-memory path array.
        return avatarLocationPath[i - 1];
    }

    public void setAvatarLocationPath(int i, String path) {
        avatarLocationPath[i - 1] = path;
    }

    /**
     * Local file name of the own avatar 1..4, e.g. "avatar1.jpg".
     */
    public static String getAvatarName(int i) {
        return "avatar" + i + ".jpg";
    }

    public static String getAvatarName() {
        return getAvatarName(1);
    }

    /**
     * File names of a here-mode peer's received photos, as MessageReceiver saves them:
     * userID + "_" + own file name.
     */
    public String getAvatarPath() {
        // For userID abc this gives abc_avatar1.jpg. The three picture paths use avatars 2 to 4
        // the same way.
        return userID + "_" + getAvatarName(1);
    }

    public String getFirstPicturePath() {
        return userID + "_" + getAvatarName(2);
    }

    public String getSecondPicturePath() {
        return userID + "_" + getAvatarName(3);
    }

    public String getThirdPicturePath() {
        return userID + "_" + getAvatarName(4);
    }

    public String getClue() {
        return clue;
    }

    public void setClue(String clue) {
        this.clue = clue;
    }

    public String getSenderBuzz() {
        return senderBuzz;
    }

    public void setSenderBuzz(String senderBuzz) {
        this.senderBuzz = senderBuzz;
    }

    /**
     * True when the buzz was started by someone other than the signed-in user.
     */
    public boolean buzzedYou() {
        // Reads the signed-in user from AppSession. A null senderBuzz counts as buzzed by someone
        // else, and an id that differs only in case counts as the user's own.
        return !AppSession.getInstance().getUser().getUserID().equalsIgnoreCase(senderBuzz);
    }

    public int getBuzzID() {
        return buzzID;
    }

    public void setBuzzID(int buzzID) {
        this.buzzID = buzzID;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The three state checks exclude each other; 0 or any other value makes all of them false.
     */
    public boolean isBuzzed() {
        return state == 1;
    }

    public boolean isReveal() {
        return state == 2;
    }

    public boolean isBlocked() {
        return state == 3;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isTypeReveal() {
        return typeReveal;
    }

    public void setTypeReveal(boolean typeReveal) {
        this.typeReveal = typeReveal;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getMode() {
        return mode;
    }

    /**
     * DatabaseUtil sets this from its mode argument on every add and update, overwriting whatever
     * the caller set.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    @Override
    public void setLastMessage(String message) {
        this.lastMessage = message;
    }

    public String getCreateDate() {
        return createDate;
    }

    @Override
    public void setLastUpdateTime(String time) {
        // Stored as given, with no parsing or format check.
        this.createDate = time;
    }

    @Override
    public boolean isUnread() {
        return unread;
    }

    @Override
    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public ChatGroup getCurrentGroup() {
        // Only the first entry counts as current, and an empty list means no group.
        return groups.isEmpty() ? null : groups.get(0);
    }

    public void setCurrentGroup(ChatGroup currentGroup) {
        // Clearing first means at most one group is ever held, and passing null only clears it.
        groups.clear();
        if (currentGroup != null)
            groups.add(currentGroup);
    }

    public List<ChatGroup> getGroups() {
        return groups;
    }

    @Override
    public String getItemId() {
        // Lists identify a user by the server userID, the same key equals compares.
        return userID;
    }

    @Override
    public String getItemName() {
        return getName();
    }

    @Override
    public ScanResult getWifiInfo() {
        return wifiInfo;
    }

    @Override
    public void setWifiInfo(ScanResult wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    @Override
    public boolean isOwner() {
        return isOwner;
    }

    @Override
    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }
}
