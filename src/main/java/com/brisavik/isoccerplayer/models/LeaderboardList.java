/*
 * Turns a JSON array of leaderboard entries into Leaderboard rows ordered from most to fewest
 * points, and passes them through a Parcel as one list. Sorting is done on the raw JSON objects,
 * using PointsComparator, before each one becomes a Leaderboard.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardList implements Parcelable {

    public List<Leaderboard> leaderboards;

    public LeaderboardList() {
        leaderboards = new LinkedList<>();
    }


    public LeaderboardList(JSONArray jsonData) {
        leaderboards = new LinkedList<>();
        importDataFromJSON(jsonData);
    }

    /**
     * The objects are collected, sorted ascending by points, then reversed so the highest comes
     * first. For example, points 5, 12, 8 sort to 5, 8, 12 and reverse to 12, 8, 5.
     * Collections.sort is stable, so rows with equal points end up in the reverse of their input
     * order.
     */
    public void importDataFromJSON(JSONArray jsonData) {

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        try {
            // A non-object element stops the collecting. The objects gathered before it are still
            // sorted and converted below.
            for (int i = 0; i < jsonData.length(); i++){
                jsonValues.add(jsonData.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.sort( jsonValues, new PointsComparator() );
        Collections.reverse(jsonValues);


        // The sorted list is wrapped back into a JSONArray, and the second loop reads the entries
        // from it.
        JSONArray sortedJsonArray = new JSONArray(jsonValues);
        try {
            for (int i = 0; i < sortedJsonArray.length(); i++) {
                Leaderboard leaderboard = new Leaderboard(sortedJsonArray.getJSONObject(i));
                leaderboards.add(leaderboard);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders JSON entries ascending by their integer "points". If either side lacks a readable
     * "points" value, the pair compares as equal (0).
     */
    class PointsComparator implements Comparator<JSONObject> {
        public int compare(JSONObject a, JSONObject b) {
            int valA = 0;
            try {
                valA = a.getInt("points");
                int valB = b.getInt("points");

                if (valA > valB) {
                    return 1;
                } else if (valA < valB) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Leaderboard is written with its class name, which is why readList needs
        // Leaderboard's class loader.
        dest.writeList(this.leaderboards);
    }

    public static Parcelable.Creator<LeaderboardList> CREATOR = new Parcelable.Creator<LeaderboardList>() {
        @Override
        public LeaderboardList createFromParcel(Parcel source) {
            LeaderboardList leaderboardList = new LeaderboardList();
            // Rows come back in the order they were written, so the descending order survives the
            // parcel.
            source.readList(leaderboardList.leaderboards, Leaderboard.class.getClassLoader());
            return leaderboardList;
        }

        @Override
        public LeaderboardList[] newArray(int size) {
            return new LeaderboardList[size];
        }
    };


}
