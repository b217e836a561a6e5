/*
 * Holds one activity description parsed from a server JSON object and passes it between Android
 * components as a Parcelable. importDataFromJSON fills the fields from JSON keys, writeToParcel
 * flattens them in a fixed order, and CREATOR rebuilds a new instance by reading that same order
 * back. The two sequences must stay identical: adding, removing or reordering a field on one side
 * alone shifts every later read onto the wrong value.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Activitydesc implements Parcelable {

    public int activitydescId;
    public String internalName;
    public String displayName;
    public String name;
    public String activityDescription;
    public boolean active;
    public boolean paidOnly;
    public boolean checkin;
    public boolean timeBased;
    public String startDate;
    public String endDate;
    public int defaultPoints;
    public String imageUrl;
    public String timerVideoLink;
    public int videoId;
    public String instruction;
    public String videoUrl;
    public int badgeId;
    public int skillId;

    public Activitydesc() {
    }

    /**
     * Parses immediately; the object is usable even if parsing stops part way, with the fields
     * after the failure left at their defaults.
     */
    public Activitydesc(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Imports previously unloaded Activitydesc data from JSON
     */
    public void importDataFromJSON(JSONObject jsonData) {
        // Each getX throws JSONException on a missing or mistyped key, and the single catch ends
        // the import there. For example, if "checkin" is missing, activitydescId through active
        // are set, but timeBased, the dates, the points and everything after them stay false, null
        // or 0.
        try {
            activitydescId = jsonData.getInt("id");
            internalName = jsonData.getString("internal_name");
            displayName = jsonData.getString("display_name");
            activityDescription = jsonData.getString("description");
            active = jsonData.getBoolean("active");
            checkin = jsonData.getBoolean("checkin");
            timeBased = jsonData.getBoolean("time_based");
            startDate = jsonData.getString("start_date");
            endDate = jsonData.getString("end_date");
            defaultPoints = jsonData.getInt("default_points");
            // The URL sits two objects deep, under "image" and then "image" again; if either level
            // is absent, every field after this one stays unset.
            imageUrl = jsonData.getJSONObject("image").getJSONObject("image").getString("url");
            timerVideoLink = jsonData.getString("timer_video_link");
            // optInt gives -1 when "video_id" is absent or not a number, so this key alone never
            // aborts the import.
            videoId = jsonData.optInt("video_id", -1);
            instruction = jsonData.getString("instruction");
            videoUrl = jsonData.getString("video_url");
            badgeId = jsonData.getInt("badge_id");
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
     * Stores the Activitydesc as a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in CREATOR; booleans go out as single bytes, 1
        // for true and 0 for false.
        dest.writeInt(activitydescId);
        dest.writeString(internalName);
        dest.writeString(displayName);
        dest.writeString(activityDescription);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (checkin ? 1 : 0));
        dest.writeByte((byte) (timeBased ? 1 : 0));
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeInt(defaultPoints);
        dest.writeString(imageUrl);
        dest.writeString(timerVideoLink);
        dest.writeInt(videoId);
        dest.writeString(instruction);
        dest.writeString(videoUrl);
        dest.writeInt(badgeId);
    }

    /**
     * Part of the Parcelable implementation
     * Populates the Activitydesc from the given Parcel
     */
    public static Parcelable.Creator<Activitydesc> CREATOR
            = new Parcelable.Creator<Activitydesc>() {
        public Activitydesc createFromParcel(Parcel in) {

            Activitydesc newActivitydesc = new Activitydesc();
            newActivitydesc.activitydescId = in.readInt();
            newActivitydesc.internalName = in.readString();
            newActivitydesc.displayName = in.readString();
            newActivitydesc.activityDescription = in.readString();
            // Any nonzero byte reads as true, matching the 1/0 written by writeToParcel.
            newActivitydesc.active = in.readByte() != 0;
            newActivitydesc.checkin = in.readByte() != 0;
            newActivitydesc.timeBased = in.readByte() != 0;
            newActivitydesc.startDate = in.readString();
            newActivitydesc.endDate = in.readString();
            newActivitydesc.defaultPoints = in.readInt();
            newActivitydesc.imageUrl = in.readString();
            newActivitydesc.timerVideoLink = in.readString();
            newActivitydesc.videoId = in.readInt();
            newActivitydesc.instruction = in.readString();
            newActivitydesc.videoUrl = in.readString();
            newActivitydesc.badgeId = in.readInt();

            return newActivitydesc;
        }

        // Required by Parcelable.Creator for building typed arrays; the slots start null.
        public Activitydesc[] newArray(int size) {
            return new Activitydesc[size];
        }
    };
}
