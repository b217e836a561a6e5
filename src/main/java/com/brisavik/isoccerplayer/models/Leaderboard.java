/*
 * Holds one leaderboard row, made of the player's image, the player's name and a point count. It
 * is filled from JSON or from a Parcel, and writeToParcel and CREATOR keep the same field order.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard implements Parcelable {

    public String playerImage;
    public String playerName;
    public int points;

    public Leaderboard(){
        super();
    }

    public Leaderboard(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * All three keys are required. If "user_image" is missing, nothing is set; if "points" is
     * missing, points stays 0 on a new object.
     */
    public void importDataFromJSON(JSONObject leaderboardJSON) {
        try {
            playerImage = leaderboardJSON.getString("user_image");
            playerName = leaderboardJSON.getString("name");
            points = leaderboardJSON.getInt("points");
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
        dest.writeString(this.playerImage);
        dest.writeString(this.playerName);
        dest.writeInt(this.points);
    }

    public static Parcelable.Creator<Leaderboard> CREATOR = new Parcelable.Creator<Leaderboard>() {
        @Override
        public Leaderboard createFromParcel(Parcel source) {
            Leaderboard leaderboard = new Leaderboard();
            leaderboard.playerImage = source.readString();
            leaderboard.playerName = source.readString();
            leaderboard.points = source.readInt();
            return leaderboard;
        }

        @Override
        public Leaderboard[] newArray(int size) {
            return new Leaderboard[size];
        }
    };



}
