/*
 * Holds an ordered list of Coach objects parsed from a JSON array and makes the list Parcelable by
 * delegating to each Coach's own parceling.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CoachList implements Parcelable
{

    public static Parcelable.Creator<CoachList> CREATOR = new Parcelable.Creator<CoachList>()
    {
        public CoachList createFromParcel(Parcel in)
        {

            CoachList newCoachList = new CoachList();

            // The Coach class loader is what lets readList locate Coach's CREATOR for each stored
            // element.
            in.readList(newCoachList.coaches, Coach.class.getClassLoader());

            return newCoachList;
        }

        public CoachList[] newArray(int size)
        {
            return new CoachList[size];
        }
    };
    public List<Coach> coaches;

    public CoachList()
    {
        coaches = new LinkedList<Coach>();
    }

    public CoachList(JSONArray coachesJSONArray) {
        coaches = new LinkedList<Coach>();
        importDataFromJSON(coachesJSONArray);
    }

    /**
     * Appends rather than replaces; a non-object element stops the loop and keeps the coaches
     * added before it.
     */
    public void importDataFromJSON(JSONArray coachesJSONArray) {
        try {
            for (int index = 0; index < coachesJSONArray.length(); index++) {
                Coach coach = new Coach(coachesJSONArray.getJSONObject(index));
                coaches.add(coach);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes the size followed by each Coach through its writeToParcel, so element order is
        // kept.
        dest.writeList(coaches);
    }

}
