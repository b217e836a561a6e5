package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for one friend entry, filled from a JSON object or rebuilt from a Parcel with the same
 * field order.
 */
public class Friendship implements Parcelable {

    public int playerId;
    public String email;
    public String firstName;
    public String lastName;
    public String largeThumb;
    public String name;
    public String code;
    public float officialLevel;
    public int totalPoints;
    public int totalPointsForWeek;
    public int totalPointsForMonth;
    public boolean friendshipActive;


    public Friendship(){
        super();
    }

    public Friendship(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Fields are read in order and the first missing or mistyped key throws, so every field after
     * it keeps its default (0, null or false) while earlier ones stay set.
     */
    public void importDataFromJSON(JSONObject levelJSON) {
        try {
            playerId = levelJSON.getInt("id");
            email = levelJSON.getString("email");
            firstName = levelJSON.getString("first_name");
            lastName = levelJSON.getString("last_name");
            // The image URL sits four levels deep; any absent level stops the import at this
            // point.
            largeThumb = levelJSON.getJSONObject("picture").getJSONObject("picture").getJSONObject("mobthumb").getString("url");
            name = levelJSON.getString("name");
            code = levelJSON.getString("code");
            // The level is parsed as a double and narrowed to float, so very precise values lose
            // digits.
            officialLevel = (float)levelJSON.getJSONObject("skill_levels").getDouble("official_level");
            totalPoints = levelJSON.getInt("total_points");
            totalPointsForWeek = levelJSON.getInt("total_points_for_week");
            totalPointsForMonth = levelJSON.getInt("total_points_for_month");
            friendshipActive = levelJSON.getBoolean("friendship_active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.playerId);
        dest.writeString(this.email);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.largeThumb);
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeFloat(this.officialLevel);
        dest.writeInt(this.totalPoints);
        dest.writeInt(this.totalPointsForWeek);
        dest.writeInt(this.totalPointsForMonth);
        // Parcel has no boolean writer here, so the flag travels as one byte, 1 or 0.
        dest.writeByte((byte) (this.friendshipActive ? 1 : 0));
    }

    public static Parcelable.Creator<Friendship> CREATOR = new Parcelable.Creator<Friendship>() {
        @Override
        public Friendship createFromParcel(Parcel source) {
            Friendship player = new Friendship();
            player.playerId = source.readInt();
            player.email = source.readString();
            player.firstName = source.readString();
            player.lastName = source.readString();
            player.largeThumb = source.readString();
            player.name = source.readString();
            player.code = source.readString();
            player.officialLevel = source.readFloat();
            player.totalPoints = source.readInt();
            player.totalPointsForWeek = source.readInt();
            player.totalPointsForMonth = source.readInt();
            // Any non-zero byte reads back as true.
            player.friendshipActive = source.readByte() != 0;
            return player;
        }

        @Override
        public Friendship[] newArray(int size) {
            return new Friendship[size];
        }
    };

}
