/*
 * Gson model of one game round attached to a chat message: the game, the answer, skip and like
 * flags, and a local file location. getFileName derives a local file name for the answer from the
 * round id and the answer's media kind.
 */
package com.dalvirel.model;

import com.dalvirel.util.ImageUtils;
import com.google.gson.annotations.SerializedName;

public class GameRequest {

    @SerializedName("id")
    int roundID;

    @SerializedName("game")
    PBGame game;

    @SerializedName("answer")
    String answer;

    @SerializedName("is_skipped")
    boolean isSkipped;

    @SerializedName("is_liked")
    boolean isLiked = false;

    @SerializedName("uri")
    String uri;

    /*Attach image*/
    String attachFileLocation;
    /**
     * Public, and also set through setFileName. A non-empty value here takes precedence over the
     * derived name.
     */
    public String fileName;

    public PBGame getGame() {
        return game;
    }

    public void setGame(PBGame game) {
        this.game = game;
    }

    public int getRoundID() {
        return roundID;
    }

    public void setRoundID(int roundID) {
        this.roundID = roundID;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public boolean isSkipped() {
        return isSkipped;
    }

    public void setSkipped(boolean isSkipped) {
        this.isSkipped = isSkipped;
    }

    public String getAttachFileLocation() {
        return attachFileLocation;
    }

    public void setAttachFileLocation(String attachFileLocation) {
        this.attachFileLocation = attachFileLocation;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getSuggestAnswerFileName() {
        return "game_" + this.roundID;
    }

    public String getFileName() {
        if (fileName == null || fileName.length() == 0) {
            if (answer != null && answer.length() > 0) {
                // ImageUtils.isPhoto picks the extension: round 12 with a photo answer gives
                // "game_12.png", and any other answer gives "game_12.mp4". The result is cached in
                // fileName. With no answer, the method returns whatever fileName already holds.
                if (ImageUtils.isPhoto(answer)) {
                    fileName = getSuggestAnswerFileName() + ".png";
                } else {
                    fileName = getSuggestAnswerFileName() + ".mp4";
                }
            }
        }
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }
}
