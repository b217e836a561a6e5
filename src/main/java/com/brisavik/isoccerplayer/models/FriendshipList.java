/*
 * Wraps an ordered list of Friendship objects. The JSON constructor builds one Friendship per
 * element of a JSON array, in array order. The whole list passes through a Parcel as a single
 * value.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendshipList implements Parcelable {

    public List<Friendship> friendships;

    public FriendshipList() {
        friendships = new LinkedList<>();
    }


    /**
     * The list has to exist before importDataFromJSON runs, because that method only appends to
     * it.
     */
    public FriendshipList(JSONArray jsonData) {
        friendships = new LinkedList<>();
        importDataFromJSON(jsonData);
    }

    public void importDataFromJSON(JSONArray jsonData) {

        try {
            // An element that is not a JSON object throws and ends the loop, but the friendships
            // already added are kept. A missing key inside an element is handled inside Friendship
            // and never reaches this catch.
            for (int i = 0; i < jsonData.length(); i++) {
                Friendship friendship = new Friendship(jsonData.getJSONObject(i));
                friendships.add(friendship);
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
        // writeList stores each element together with its class name, so the reading side needs a
        // class loader that can find Friendship.
        dest.writeList(this.friendships);
    }

    public static Parcelable.Creator<FriendshipList> CREATOR = new Parcelable.Creator<FriendshipList>() {
        @Override
        public FriendshipList createFromParcel(Parcel source) {
            FriendshipList friendshipList = new FriendshipList();
            // readList appends into the empty list made by the no-arg constructor.
            source.readList(friendshipList.friendships, Friendship.class.getClassLoader());
            return friendshipList;
        }

        @Override
        public FriendshipList[] newArray(int size) {
            return new FriendshipList[size];
        }
    };


}
