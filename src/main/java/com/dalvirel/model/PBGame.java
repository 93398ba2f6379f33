package com.dalvirel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A game from the server: a question with a description and background, locked until unlocked,
 * answered with a photo (category 1) or a video (category 2).
 */
public class PBGame {

    /**
     * Gson fills every field from the server keys; there are no setters.
     */
    @SerializedName("id")
    int gameId;

    @SerializedName("question")
    String question;

    @SerializedName("description")
    String description;

    @SerializedName("background")
    String background;

    /**
     * A missing is_locked reads as unlocked.
     */
    @SerializedName("is_locked")
    boolean isLocked;

    /**
     * A missing category leaves 0, neither photo nor video.
     */
    @SerializedName("category")
    int category;

    public int getGameId() {
        return gameId;
    }

    public String getQuestion() {
        return question;
    }

    public String getDescription() {
        return description;
    }

    public String getBackground() {
        return background;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public int getCategory() {
        return category;
    }
}
