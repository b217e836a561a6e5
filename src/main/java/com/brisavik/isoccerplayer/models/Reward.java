/*
 * Holds a player's progress on one reward: its id, a state string, a current progress count, the
 * days passed, and an integer read from "rewarddesc_id". Rewarddesc uses that same rewarddescId
 * name for its own id. The object is filled from JSON or from a Parcel, with matching field order
 * in writeToParcel and CREATOR.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reward implements Parcelable {

    public int rewardId;
    public String state;
    public int currentProgress;
    public int rewarddescId;
    public int daysPassed;

    public Reward(){
        super();
    }

    public Reward(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * All five keys are required and read in this order. For example, a missing "current_progress"
     * leaves currentProgress, rewarddescId and daysPassed at 0 on a new object, while rewardId and
     * state are still set.
     */
    public void importDataFromJSON(JSONObject jsonData)  {

        try {
            rewardId = jsonData.getInt("id");
            state = jsonData.getString("state");
            currentProgress = jsonData.getInt("current_progress");
            rewarddescId = jsonData.getInt("rewarddesc_id");
            daysPassed = jsonData.getInt("days_passed");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The order of these writes must match the reads in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rewardId);
        dest.writeString(this.state);
        dest.writeInt(this.currentProgress);
        dest.writeInt(this.rewarddescId);
        dest.writeInt(this.daysPassed);
    }

    public static Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel source) {
            Reward reward = new Reward();
            reward.rewardId = source.readInt();
            reward.state = source.readString();
            reward.currentProgress = source.readInt();
            reward.rewarddescId = source.readInt();
            reward.daysPassed = source.readInt();
            return reward;
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

}
