/*
 * Holds the display and configuration data for one kind of reward: name, goal, category, claim
 * limit, expiration, value, colour, provider, a confirmation text, a description and popup texts.
 * goal and max_claims are optional and default to 0. The other keys are required, and the first
 * missing one stops parsing, so every field after it stays unset. The thirteen fields pass through
 * a Parcel in one fixed order, which writeToParcel and createFromParcel must share.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

public class Rewarddesc implements Parcelable {

    public int rewarddescId;
    public String displayName;
    public int goal;
    public String category;
    public int maxClaims;
    public String expiration;
    public String value;
    public String color;
    public String provider;
    public String modalConfirmation;
    public String streakDescription;
    public String popupTitle;
    public String popupGoalText;


    public Rewarddesc(){
        super();
    }

    public Rewarddesc(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * For example, JSON without "color" sets rewarddescId through value. It leaves color,
     * provider, modalConfirmation, streakDescription, popupTitle and popupGoalText null on a new
     * object.
     */
    public void importDataFromJSON(JSONObject jsonData)  {

        try {
            rewarddescId = jsonData.getInt("id");
            displayName = jsonData.getString("display_name");
            // The goal defaults to 0 when it is absent or not numeric, and parsing continues with
            // category.
            goal = jsonData.optInt("goal", 0);
            category = jsonData.getString("category");
            // The claim limit also defaults to 0 when it is missing.
            maxClaims = jsonData.optInt("max_claims", 0);
            // The expiration is kept as the string the server sent, without being parsed as a
            // date.
            expiration = jsonData.getString("expiration");
            value = jsonData.getString("value");
            color = jsonData.getString("color");
            provider = jsonData.getString("provider");
            modalConfirmation = jsonData.getString("modal_confirmation");
            // This field is filled from the JSON key "description".
            streakDescription = jsonData.getString("description");
            popupTitle = jsonData.getString("popup_title");
            popupGoalText = jsonData.getString("popup_goal_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static Predicate<Rewarddesc> isId = new Predicate<Rewarddesc>() {
        @Override
        public boolean apply(Rewarddesc input) {
            return true;
        }

        public boolean equals(int idLookup) {
            return true;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The thirteen writes run in the same order as the reads in createFromParcel; inserting a
        // field in only one place shifts every later value.
        dest.writeInt(this.rewarddescId);
        dest.writeString(this.displayName);
        dest.writeInt(this.goal);
        dest.writeString(this.category);
        dest.writeInt(this.maxClaims);
        dest.writeString(this.expiration);
        dest.writeString(this.value);
        dest.writeString(this.color);
        dest.writeString(this.provider);
        dest.writeString(this.modalConfirmation);
        dest.writeString(this.streakDescription);
        dest.writeString(this.popupTitle);
        dest.writeString(this.popupGoalText);
    }

    public static Parcelable.Creator<Rewarddesc> CREATOR = new Parcelable.Creator<Rewarddesc>() {
        @Override
        public Rewarddesc createFromParcel(Parcel source) {
            // Fields are assigned in the same sequence they were written, starting from the
            // defaults of the no-arg constructor.
            Rewarddesc rewarddesc = new Rewarddesc();
            rewarddesc.rewarddescId = source.readInt();
            rewarddesc.displayName = source.readString();
            rewarddesc.goal = source.readInt();
            rewarddesc.category = source.readString();
            rewarddesc.maxClaims = source.readInt();
            rewarddesc.expiration = source.readString();
            rewarddesc.value = source.readString();
            rewarddesc.color = source.readString();
            rewarddesc.provider = source.readString();
            rewarddesc.modalConfirmation = source.readString();
            rewarddesc.streakDescription = source.readString();
            rewarddesc.popupTitle = source.readString();
            rewarddesc.popupGoalText = source.readString();
            return rewarddesc;
        }

        @Override
        public Rewarddesc[] newArray(int size) {
            return new Rewarddesc[size];
        }
    };

}
