/*
 * Holds one player's level in one skill, along with that player's high score, image and name.
 * high_score and skill_id are optional and fall back to 0 and -1. The other keys are required, and
 * the first missing one stops parsing. The parcel read and write sequences must stay in the same
 * order.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Level implements Parcelable {

    public int highScore;
    public float level;
    public int playerId;
    public String playerImage;
    public String playerName;
    public int skillId;
    public String skillName;


    public Level() {
        super();
    }

    public Level(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    public void importDataFromJSON(JSONObject levelJSON) {
        try {
            // optInt never throws. A missing or non-numeric high_score gives 0, so parsing always
            // reaches the level.
            highScore = levelJSON.optInt("high_score", 0);
            // The level is required. It is read as a double and narrowed to float, and if it is
            // missing, every field from playerId on stays unset.
            level = (float) levelJSON.getDouble("level");
            playerId = levelJSON.getInt("player_id");
            playerImage = levelJSON.getString("player_image");
            playerName = levelJSON.getString("player_name");
            // A missing skill_id gives -1 instead of 0. skillName is still required after it.
            skillId = levelJSON.optInt("skill_id", -1);
            skillName = levelJSON.getString("skill_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }



    /**
     * The order of these writes must match the reads in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.highScore);
        dest.writeFloat(this.level);
        dest.writeInt(this.playerId);
        dest.writeString(this.playerImage);
        dest.writeString(this.playerName);
        dest.writeInt(this.skillId);
        dest.writeString(this.skillName);
    }


    public static Parcelable.Creator<Level> CREATOR = new Parcelable.Creator<Level>() {
        @Override
        public Level createFromParcel(Parcel source) {
            Level level = new Level();
            level.highScore = source.readInt();
            level.level = source.readFloat();
            level.playerId = source.readInt();
            level.playerImage = source.readString();
            level.playerName = source.readString();
            level.skillId = source.readInt();
            level.skillName = source.readString();
            return level;
        }

        @Override
        public Level[] newArray(int size) {
            return new Level[size];
        }
    };
}
