/*
 * Keeps an ordered list of Score objects parsed from a JSON array and passes it through a Parcel
 * as one list. Each constructor creates an empty linked list first, and importDataFromJSON then
 * appends one Score per array element.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ScoreList implements Parcelable {

    public static Parcelable.Creator<ScoreList> CREATOR = new Parcelable.Creator<ScoreList>() {

        @Override
        public ScoreList createFromParcel(Parcel source) {

            ScoreList scoreList = new ScoreList();
            // readList appends into the freshly created empty list, using Score's class loader to
            // rebuild the elements.
            source.readList(scoreList.scores, Score.class.getClassLoader());

            return scoreList;
        }

        @Override
        public ScoreList[] newArray(int i) {
            return new ScoreList[i];
        }
    };
    public List<Score> scores;

    public ScoreList() {
        scores = new LinkedList<Score>();
    }

    public ScoreList(JSONArray jsonData) {
        scores = new LinkedList<Score>();
        importDataFromJSON(jsonData);
    }

    /**
     * Appending never clears existing entries; a JSONException stops the loop and keeps those
     * already added.
     */
    public void importDataFromJSON(JSONArray jsonData) {
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                Score score = new Score(jsonData.getJSONObject(i));
                scores.add(score);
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
        parcel.writeList(scores);
    }

}
