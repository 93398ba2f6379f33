/*
 * Holds the signed-in user, the social login type and token, and a session id in one process-wide
 * instance. It copies the first three to and from string preferences through Utils: load reads
 * them back, saveSession writes them, and clear blanks the stored keys. The user is stored as Gson
 * JSON under "profile", and the social type as the marker "fb_token" or "gp_token". Other model
 * classes read the user through getInstance, so load or setUser must run before them.
 */
package com.dalvirel.model;

import android.content.Context;

import com.dalvirel.util.Utils;
import com.google.gson.Gson;

public class AppSession {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AppSession instance = new AppSession();
    String sessionId;
    String socialToken;
    SOCIAL social;
    User user;

    protected AppSession() {

    }

    public String getSocialToken() {
        return socialToken;
    }

    public void setSocialToken(String socialToken) {
        this.socialToken = socialToken;
    }

    public SOCIAL getSocial() {
        return social;
    }

    public void setSocial(SOCIAL social) {
        this.social = social;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public static AppSession getInstance() {
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void load(Context context) {
        String userProfile = Utils.getInstance().getPreferenceString("profile", context, "");
        // An empty string means no stored profile, so user becomes null. That string is the
        // default when the key is absent, and clear writes it too.
        if (userProfile.length() > 0) {
            Gson gson = new Gson();
            user = gson.fromJson(userProfile, User.class);
        } else {
            user = null;
        }

        String typeToken = Utils.getInstance().getPreferenceString("social_type", context, "");
        // A type string that matches neither marker leaves social at whatever value it already
        // held.
        if ("fb_token".equalsIgnoreCase(typeToken)) {
            social = SOCIAL.FACEBOOK;
        }
        if ("gp_token".equalsIgnoreCase(typeToken)) {
            social = SOCIAL.GOOGLE;
        }
        socialToken = Utils.getInstance().getPreferenceString("social_token", context, "");
    }

    public void saveSession(Context context) {
        Gson gson = new Gson();
        if (user != null) {
            String userJson = gson.toJson(user);
            Utils.getInstance().savePreferenceString("profile", context, userJson);
        }

        // The token is written on every save, even when no social type is set.
        Utils.getInstance().savePreferenceString("social_token", context, socialToken);

        if (social != null) {
            if (social == SOCIAL.FACEBOOK) {
                Utils.getInstance().savePreferenceString("social_type", context, "fb_token");
            }
        }

        if (social != null) {
            if (social == SOCIAL.GOOGLE) {
                Utils.getInstance().savePreferenceString("social_type", context, "gp_token");
            }
        }
    }

    public void clear(Context context) {
        // Only the stored keys are blanked; the fields of the shared instance keep their values
        // until they are set again.
        Utils.getInstance().savePreferenceString("profile", context, "");
        Utils.getInstance().savePreferenceString("social_type", context, "");
        Utils.getInstance().savePreferenceString("social_token", context, "");
    }

    public enum SOCIAL {
        FACEBOOK,
        GOOGLE
    }
}
