/*
 * Models one score record, filled either from a JSON object or from a Parcel. importDataFromJSON
 * reads flat fields plus a player image URL nested three levels deep. writeToParcel writes the
 * seven fields in the exact order CREATOR reads them back.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Score implements Parcelable {

    public static Parcelable.Creator<Score> CREATOR = new Parcelable.Creator<Score>() {

        @Override
        public Score createFromParcel(Parcel source) {

            Score score = new Score();

            score.score = source.readInt();
            score.skillId = source.readInt();
            score.skillName = source.readString();
            score.playerId = source.readInt();
            score.playerName = source.readString();
            score.playerImage = source.readString();
            score.scoreId = source.readLong();

            return score;
        }

        @Override
        public Score[] newArray(int i) {
            return new Score[i];
        }
    };
    public int score;
    public int skillId;
    public String skillName;
    public int playerId;
    public String playerName;
    public String playerImage;
    public long scoreId;

    public Score() {}
    public Score(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Fields are read in order inside one try block, so a missing or mistyped key leaves that
     * field and every later one at its previous value, which is zero or null on a new object. For
     * example, a missing skill_name leaves skillName, the player fields and scoreId unset.
     */
    public void importDataFromJSON(JSONObject scoreJSON) {
        try {
            score = scoreJSON.getInt("score");

            skillId = scoreJSON.getInt("skill_id");
            skillName = scoreJSON.getString("skill_name");

            playerId = scoreJSON.getInt("player_id");
            playerName = scoreJSON.getString("player_name");
            // The URL is taken from player_image.picture.url; if any level is absent, this throws
            // and scoreId is skipped.
            playerImage = scoreJSON.getJSONObject("player_image").getJSONObject("picture").getString("url");

            scoreId = scoreJSON.getLong("id");
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(score);
        parcel.writeInt(skillId);
        parcel.writeString(skillName);
        parcel.writeInt(playerId);
        parcel.writeString(playerName);
        parcel.writeString(playerImage);
        parcel.writeLong(scoreId);
    }
}
