package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contains a linked list of activitydescs
 */
public class ActivitydescList implements Parcelable {

    /**
     * Starts empty, never null; both constructors create it.
     */
    public List<Activitydesc> activitydescs;

    public ActivitydescList() {
        activitydescs = new LinkedList<Activitydesc>();
    }

    public ActivitydescList(JSONArray jsonData) {
        activitydescs = new LinkedList<Activitydesc>();
        importDataFromJSON(jsonData);
    }

    /**
     * Imports previously unloaded Activitydesc data from JSON
     */
    public void importDataFromJSON(JSONArray jsonData) {
        // One bad element ends the loop, so elements after it are dropped while earlier ones are
        // kept.
        try {
            for (int index = 0; index < jsonData.length(); index++) {
                Activitydesc activitydesc = new Activitydesc(jsonData.getJSONObject(index));
                activitydescs.add(activitydesc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Part of the Parcelable implementation
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Part of the Parcelable implementation
     * Stores the ActivitydescList as a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element as a Parcelable, so the reader must be given a class
        // loader that can find Activitydesc.
        dest.writeList(activitydescs);
    }

    /**
     * Part of the Parcelable implementation
     * Populates the ActivitydescList from the given Parcel
     */
    public static Parcelable.Creator<ActivitydescList> CREATOR
            = new Parcelable.Creator<ActivitydescList>() {
        public ActivitydescList createFromParcel(Parcel in) {

            ActivitydescList newActivitydescList = new ActivitydescList();
            // Appends to the list the no-argument constructor just created.
            in.readList(newActivitydescList.activitydescs,
                    Activitydesc.class.getClassLoader());

            return newActivitydescList;
        }

        public ActivitydescList[] newArray(int size) {
            return new ActivitydescList[size];
        }
    };
}
