/*
 * Wraps an ordered list of Assignment objects built from a JSON array and makes the whole list
 * Parcelable. Parceling delegates to each Assignment through writeList/readList, so element order
 * is preserved.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AssignmentList implements Parcelable
{

    public static Parcelable.Creator<AssignmentList> CREATOR = new Parcelable.Creator<AssignmentList>()
    {
        public AssignmentList createFromParcel(Parcel in)
        {

            AssignmentList newAssignmentList = new AssignmentList();

            // Fills the empty list made by the no-arg constructor; the Assignment class loader
            // lets readList find Assignment's CREATOR for each element.
            in.readList(newAssignmentList.assignments, Assignment.class.getClassLoader());

            return newAssignmentList;
        }

        public AssignmentList[] newArray(int size)
        {
            return new AssignmentList[size];
        }
    };
    public List<Assignment> assignments;

    public AssignmentList()
    {
        assignments = new LinkedList<Assignment>();
    }

    public AssignmentList(JSONArray jsonData) {
        assignments = new LinkedList<Assignment>();
        importDataFromJSON(jsonData);
    }

    /**
     * Appends to the existing list without clearing it, so importing the same 4-element array
     * twice yields 8 entries. A non-object element stops the loop, and the entries added before it
     * are kept.
     */
    public void importDataFromJSON(JSONArray jsonData) {
        try {
            for (int index = 0; index < jsonData.length(); index++) {
                Assignment assignment = new Assignment(jsonData.getJSONObject(index));
                assignments.add(assignment);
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
        // Each element is written through its own Parcelable implementation, preceded by the
        // list's size.
        dest.writeList(assignments);
    }

}
