/*
 * Holds one friend's profile and point totals. An instance is filled either from a server JSON
 * object through importDataFromJSON or from a Parcel through CREATOR, and writeToParcel flattens
 * it back. Parcel values are read by position, so writeToParcel and createFromParcel must list the
 * fields in the same order and with the same types, and a new field must go into both at the same
 * place. JSON parsing stops at the first missing or mistyped key, leaving that field and every
 * later one unchanged (zero, null or false on a new object).
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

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


    /**
     * CREATOR uses this to make an empty instance before it assigns each field from the parcel.
     */
    public Friendship(){
        super();
    }

    public Friendship(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Keys are read in the order below, and any JSONException is caught here, so a caller never
     * sees a parse failure. For example, a missing "code" still sets playerId through name but
     * leaves code and everything after it unset.
     */
    public void importDataFromJSON(JSONObject friendshipJSON) {
        try {
            playerId = friendshipJSON.getInt("id");
            email = friendshipJSON.getString("email");
            firstName = friendshipJSON.getString("first_name");
            lastName = friendshipJSON.getString("last_name");
            // The thumbnail URL sits three objects deep, under picture, then picture, then
            // mobthumb. A missing level throws, which also skips every field after this one.
            largeThumb = friendshipJSON.getJSONObject("picture").getJSONObject("picture").getJSONObject("mobthumb").getString("url");
            name = friendshipJSON.getString("name");
            code = friendshipJSON.getString("code");
            // The level is read as a double and narrowed to float. A value such as 3.75 survives
            // exactly, but longer decimals are rounded to float precision.
            officialLevel = (float)friendshipJSON.getJSONObject("skill_levels").getDouble("official_level");
            totalPoints = friendshipJSON.getInt("total_points");
            totalPointsForWeek = friendshipJSON.getInt("total_points_for_week");
            totalPointsForMonth = friendshipJSON.getInt("total_points_for_month");
            friendshipActive = friendshipJSON.getBoolean("friendship_active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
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
        // The boolean travels as one byte, 1 or 0. The reader turns any non-zero byte back into
        // true.
        dest.writeByte((byte) (this.friendshipActive ? 1 : 0));
    }

    public static Parcelable.Creator<Friendship> CREATOR = new Parcelable.Creator<Friendship>() {
        @Override
        public Friendship createFromParcel(Parcel source) {
            // Fields are read in exactly the order writeToParcel wrote them, starting from the
            // defaults of the no-arg constructor.
            Friendship friendship = new Friendship();
            friendship.playerId = source.readInt();
            friendship.email = source.readString();
            friendship.firstName = source.readString();
            friendship.lastName = source.readString();
            friendship.largeThumb = source.readString();
            friendship.name = source.readString();
            friendship.code = source.readString();
            friendship.officialLevel = source.readFloat();
            friendship.totalPoints = source.readInt();
            friendship.totalPointsForWeek = source.readInt();
            friendship.totalPointsForMonth = source.readInt();
            friendship.friendshipActive = source.readByte() != 0;
            return friendship;
        }

        @Override
        public Friendship[] newArray(int size) {
            return new Friendship[size];
        }
    };

}
