/*
 * Collects Team objects built from the elements of a JSON array and parcels them as one list. Each
 * constructor installs an empty linked list before anything is added.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TeamList implements Parcelable {

    public static Parcelable.Creator<TeamList> CREATOR = new Parcelable.Creator<TeamList>() {

        @Override
        public TeamList createFromParcel(Parcel source) {

            TeamList teamList = new TeamList();
            // Team's class loader lets readList rebuild each parcelled element; items are appended
            // to the empty list in the order they were written.
            source.readList(teamList.teams, Team.class.getClassLoader());

            return teamList;
        }

        @Override
        public TeamList[] newArray(int i) {
            return new TeamList[i];
        }
    };
    public List<Team> teams;

    public TeamList() {
        teams = new LinkedList<Team>();
    }
    public TeamList(JSONArray jsonData) {
        teams = new LinkedList<Team>();
        importDataFromJSON(jsonData);
    }

    /**
     * Adds without clearing; on a JSONException the loop stops and the teams already parsed
     * remain.
     */
    public void importDataFromJSON(JSONArray jsonData) {
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                Team team = new Team(jsonData.getJSONObject(i));
                teams.add(team);
            }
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
        parcel.writeList(teams);
    }

}
