/*
 * Collects Level objects from the "levels" array of a JSON object, either in array order
 * (importDataFromJSON) or ordered by descending level (importDataFromJSONSorted). The list passes
 * through a Parcel as one value. The JSON constructor uses the unsorted import, so a sorted list
 * needs the no-arg constructor followed by importDataFromJSONSorted. Both imports append to the
 * same list, so calling them twice duplicates entries.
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

public class LevelList implements Parcelable {

    public List<Level> levels;

    public LevelList() {
        levels = new LinkedList<>();
    }


    public LevelList(JSONObject jsonData) {
        levels = new LinkedList<>();
        importDataFromJSON(jsonData);
    }

    public void importDataFromJSON(JSONObject jsonData) {

        // optJSONArray returns null when "levels" is absent or not an array. Such input leaves the
        // list unchanged and raises no exception.
        if (jsonData.optJSONArray("levels") != null) {
            try {
                JSONArray levelsJSONArray = jsonData.getJSONArray("levels");
                for (int i = 0; i < levelsJSONArray.length(); i++) {
                    // A non-object element throws and ends the loop, but the levels already added
                    // are kept.
                    Level level = new Level(levelsJSONArray.getJSONObject(i));
                    levels.add(level);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Levels are sorted ascending with LevelsComparator, then reversed. For example, 2.5, 4.0, 1.0
     * become 1.0, 2.5, 4.0 and then 4.0, 2.5, 1.0. Equal levels end up in the reverse of their
     * array order.
     */
    public void importDataFromJSONSorted(JSONObject jsonData) {

        if (jsonData.optJSONArray("levels") != null) {
            try {
                JSONArray levelsJSONArray = jsonData.getJSONArray("levels");
                List<JSONObject> jsonValues = new ArrayList<JSONObject>();
                // Collecting and converting share one try block. A non-object element therefore
                // skips the sort and the conversion entirely, and no level from this call is
                // added.
                for (int i = 0; i < levelsJSONArray.length(); i++){
                    jsonValues.add(levelsJSONArray.getJSONObject(i));
                }

                Collections.sort( jsonValues, new LevelsComparator() );
                Collections.reverse(jsonValues);

                JSONArray sortedJsonArray = new JSONArray(jsonValues);
                for (int i = 0; i < sortedJsonArray.length(); i++) {
                    Level level = new Level(sortedJsonArray.getJSONObject(i));
                    levels.add(level);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares two entries by "level" after narrowing each to float, so doubles that differ only
     * beyond float precision compare equal. A missing "level" on either side also compares as 0.
     */
    class LevelsComparator implements Comparator<JSONObject> {
        public int compare(JSONObject a, JSONObject b) {
            float valA = 0;
            try {
                valA = (float)a.getDouble("level");
                float valB = (float)b.getDouble("level");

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
        dest.writeList(this.levels);
    }

    public static Parcelable.Creator<LevelList> CREATOR = new Parcelable.Creator<LevelList>() {
        @Override
        public LevelList createFromParcel(Parcel source) {
            LevelList levelList = new LevelList();
            // readList appends into the empty list from the no-arg constructor and resolves each
            // element through Level's class loader.
            source.readList(levelList.levels, Level.class.getClassLoader());
            return levelList;
        }

        @Override
        public LevelList[] newArray(int size) {
            return new LevelList[size];
        }
    };


}
