/*
 * Builds an ordered list of Reward objects from a JSON array, one per element, and passes the list
 * through a Parcel as one value.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RewardList implements Parcelable {

    public List<Reward> rewards;

    public RewardList() {
        rewards = new LinkedList<>();
    }


    /**
     * The list is created before import because importDataFromJSON only appends to it.
     */
    public RewardList(JSONArray jsonData) {
        rewards = new LinkedList<>();
        importDataFromJSON(jsonData);
    }

    public void importDataFromJSON(JSONArray jsonData) {
        try {
            // A non-object element throws and ends the loop, and the rewards parsed before it are
            // kept.
            for (int i = 0; i < jsonData.length(); i++) {
                Reward reward = new Reward(jsonData.getJSONObject(i));
                rewards.add(reward);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Reward is written with its class name, so readList needs Reward's class loader.
        dest.writeList(this.rewards);
    }

    public static Parcelable.Creator<RewardList> CREATOR = new Parcelable.Creator<RewardList>() {
        @Override
        public RewardList createFromParcel(Parcel source) {
            RewardList rewardList = new RewardList();
            // The rewards are read back in order into the list made by the no-arg constructor.
            source.readList(rewardList.rewards, Reward.class.getClassLoader());
            return rewardList;
        }

        @Override
        public RewardList[] newArray(int size) {
            return new RewardList[size];
        }
    };


}
