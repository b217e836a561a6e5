package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds feed items in server order; the list is never null.
 */
public class FeedItemList implements Parcelable {

    public List<FeedItem> feedItems;

    public FeedItemList() {
        feedItems = new LinkedList<FeedItem>();
    }

    public FeedItemList(JSONArray jsonData) {
        feedItems = new LinkedList<FeedItem>();
        importDataFromJSON(jsonData);
    }

    /**
     * Imports previously unloaded FeedItem data from JSON
     */
    public void importDataFromJSON(JSONArray feedItemsJSONArray) {
        try {
            // Stops at the first bad element, dropping the rest but keeping those already added.
            for (int index = 0; index < feedItemsJSONArray.length(); index++) {
                FeedItem feedItem = new FeedItem(feedItemsJSONArray.getJSONObject(index));
                feedItems.add(feedItem);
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
     * Stores the FeedItemList as a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each item is written as a Parcelable, and the same order comes back on read.
        dest.writeList(feedItems);
    }

    /**
     * Part of the Parcelable implementation
     * Populates the FeedItemList from the given Parcel
     */
    public static Parcelable.Creator<FeedItemList> CREATOR
            = new Parcelable.Creator<FeedItemList>() {
        public FeedItemList createFromParcel(Parcel in) {

            FeedItemList newFeedItemList = new FeedItemList();
            // FeedItem's class loader is passed so the elements can be rebuilt.
            in.readList(newFeedItemList.feedItems, FeedItem.class.getClassLoader());

            return newFeedItemList;
        }

        public FeedItemList[] newArray(int size) {
            return new FeedItemList[size];
        }
    };
}
