/*
 * Models a team with its id, code, display name, total points and an official level, filled from
 * JSON or from a Parcel. writeToParcel and CREATOR must keep the same five-field order and types.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Team implements Parcelable {

    public static Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {

        @Override
        public Team createFromParcel(Parcel source) {

            Team team = new Team();

            team.teamId = source.readInt();
            team.code = source.readString();
            team.name = source.readString();
            team.totalPoints = source.readInt();
            // Read as a float because writeToParcel writes it with writeFloat; mismatched widths
            // would misalign the Parcel.
            team.officialLevel = source.readFloat();

            return team;
        }

        @Override
        public Team[] newArray(int i) {
            return new Team[i];
        }
    };
    public int teamId;
    public String code;
    public String name;
    public int totalPoints;
    public float officialLevel;

    public Team() {}
    public Team(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Keys are read in sequence, so a failure at any key leaves that field and all later fields
     * unchanged.
     */
    public void importDataFromJSON(JSONObject teamJSON) {
        try {
            teamId = teamJSON.getInt("id");
            code = teamJSON.getString("code");
            name = teamJSON.getString("display_name");
            totalPoints = teamJSON.getInt("total_points");
            // The JSON double is narrowed to float, so a value like 0.1 is stored at float
            // precision.
            officialLevel = (float)teamJSON.getJSONObject("skill_levels").getDouble("official_level");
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
        parcel.writeInt(teamId);
        parcel.writeString(code);
        parcel.writeString(name);
        parcel.writeInt(totalPoints);
        parcel.writeFloat(officialLevel);
    }
}
