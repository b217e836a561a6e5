/*
 * Holds a list of Rewarddesc objects built from a JSON array, and lets the list travel inside an
 * Android Parcel. Either constructor starts with an empty linked list. importDataFromJSON appends
 * entries in array order. importDataFromJSONSorted first orders the raw objects by their integer
 * goal value and then appends them. writeToParcel and CREATOR must stay symmetric: the list is
 * written whole and read back into a fresh empty list.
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

public class RewarddescList implements Parcelable {

    public static Parcelable.Creator<RewarddescList> CREATOR = new Parcelable.Creator<RewarddescList>() {

        @Override
        public RewarddescList createFromParcel(Parcel source) {

            RewarddescList rewarddescList = new RewarddescList();
            // readList appends to the list it is given, so this relies on the new instance's list
            // being empty; the class loader lets each element be rebuilt as a Rewarddesc.
            source.readList(rewarddescList.rewarddescs, Rewarddesc.class.getClassLoader());

            return rewarddescList;
        }

        @Override
        public RewarddescList[] newArray(int i) {
            return new RewarddescList[i];
        }
    };
    public List<Rewarddesc> rewarddescs;

    public RewarddescList() {
        rewarddescs = new LinkedList<Rewarddesc>();
    }
    public RewarddescList(JSONArray jsonData) {
        rewarddescs = new LinkedList<Rewarddesc>();
        importDataFromJSON(jsonData);
    }

    /**
     * Appends and never clears, so calling it twice duplicates entries. A JSONException, such as a
     * non-object element, stops the loop: entries already added stay and later ones are skipped.
     */
    public void importDataFromJSON(JSONArray jsonData) {
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                Rewarddesc rewarddesc = new Rewarddesc(jsonData.getJSONObject(i));
                rewarddescs.add(rewarddesc);
            }
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Orders JSON objects by goal truncated to int, so 2.2 and 2.9 both become 2 and compare
     * equal. If either object lacks a numeric goal, the pair counts as equal.
     */
    class RewarddescsComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            int goalLeft;
            int goalRight;
            int result = 0;

            try {
                goalLeft = (int)lhs.getDouble("goal");
                goalRight = (int)rhs.getDouble("goal");

                if (goalLeft > goalRight)
                    result = 1;
                else if (goalLeft < goalRight)
                    result = -1;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    public void importDataFromJSONSorted(JSONArray jsonData) {

        try {
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();

            for (int i = 0; i < jsonData.length(); i++) {
                jsonValues.add(jsonData.getJSONObject(i));
            }

            // sort array
            Collections.sort( jsonValues, new RewarddescsComparator());
            // Collections.sort is stable, so objects whose truncated goals are equal keep their
            // input order. For example, goals 3, 1.5, 1 come out as 1.5, 1, 3.
            JSONArray sortedJsonArray = new JSONArray(jsonValues);

            for (int i = 0; i < sortedJsonArray.length(); i++) {
                Rewarddesc rewarddesc = new Rewarddesc(sortedJsonArray.getJSONObject(i));
                rewarddescs.add(rewarddesc);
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
        parcel.writeList(rewarddescs);
    }

}
