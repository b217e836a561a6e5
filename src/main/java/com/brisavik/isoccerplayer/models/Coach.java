/*
 * Parses a coach's profile from JSON, including a thumbnail URL nested inside the picture object,
 * and passes it between components as a Parcelable. writeToParcel and CREATOR read and write the
 * same five fields in the same order.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Coach implements Parcelable
{

    public static Parcelable.Creator<Coach> CREATOR = new Parcelable.Creator<Coach>() {
        public Coach createFromParcel(Parcel in) {

            // Reads back exactly the five fields writeToParcel writes, in the same order.
            Coach newCoach = new Coach();
            newCoach.coachId = in.readInt();
            newCoach.name = in.readString();
            newCoach.firstName = in.readString();
            newCoach.lastName = in.readString();
            newCoach.largeThumb = in.readString();

            return newCoach;
        }

        public Coach[] newArray(int size) {
            return new Coach[size];
        }
    };

    public int coachId;
    public String name;
    public String firstName;
    public String lastName;
    public String largeThumb;
    public String email;

    public Coach() {
    }

    public Coach(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * A missing key ends parsing there; the thumbnail URL comes last and is reached through
     * "picture", then "picture", then "mobthumb", then "url", so any missing level leaves only
     * largeThumb unset.
     */
    public void importDataFromJSON(JSONObject userJSON) {
        try {
            coachId = userJSON.getInt("id");
            name = userJSON.getString("name");
            firstName = userJSON.getString("first_name");
            lastName = userJSON.getString("last_name");

            JSONObject picJSON = userJSON.getJSONObject("picture");
            largeThumb = picJSON.getJSONObject("picture").getJSONObject("mobthumb").getString("url");
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in CREATOR.
        dest.writeInt(coachId);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(largeThumb);
    }
}
