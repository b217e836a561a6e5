/*
 * Represents one activity-feed story parsed from JSON and shipped between components as a
 * Parcelable. importDataFromJSON reads the top-level keys plus an image URL nested under "image";
 * writeToParcel and CREATOR then move the eleven fields in one shared order. Keeping that order
 * identical on both sides is what makes parceling round-trip correctly.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Parcelable {

    /**
     * A long, so the parcel uses writeLong/readLong for it; an int read would misalign every later
     * field.
     */
    public long feedItemId;
    public String createdAt;
    public String userName;
    public String userImage;
    public String storyImage;
    public String description;
    public int points;
    public String category;
    public int likesCount;
    public int commentsCount;
    public boolean userLiked;

    public FeedItem() { }

    public FeedItem(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Imports previously unloaded FeedItem data from JSON
     */
    public void importDataFromJSON(JSONObject feedItemJSON) {
        // Every key except "points" is required: the first missing or mistyped one ends the
        // import, leaving the fields after it at null, 0 or false.
        try {
            feedItemId = feedItemJSON.getLong("id");
            createdAt = feedItemJSON.getString("created_at");
            userName = feedItemJSON.getString("user_name");
            userImage = feedItemJSON.getString("user_image");
            // If the nested image URL is missing, description, points, category, the counts and
            // userLiked all stay at their defaults, because parsing stops here.
            storyImage = feedItemJSON.getJSONObject("image").getJSONObject("image").getString("url");
            description = feedItemJSON.getString("description");
            // handle absent or nil :points value in json
            points = feedItemJSON.optInt("points", 0);

            // Parsing stops at a missing category, so both counts and userLiked stay at 0 or
            // false.
            category = feedItemJSON.getString("category");
            likesCount = feedItemJSON.getInt("likes_count");
            commentsCount = feedItemJSON.getInt("comments_count");
            userLiked = feedItemJSON.getBoolean("user_liked");
  }
        catch(JSONException e)
        {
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
     * Stores the FeedItem as a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order matches the reads in CREATOR, field for field.
        dest.writeLong(feedItemId);
        dest.writeString(createdAt);
        dest.writeString(userName);
        dest.writeString(userImage);
        dest.writeString(storyImage);
        dest.writeString(description);
        dest.writeInt(points);
        dest.writeString(category);
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        // userLiked is the last value written and read, as a 1/0 byte.
        dest.writeByte((byte) (userLiked ? 1 : 0));
    }

    /**
     * Part of the Parcelable implementation
     * Populates the FeedItem from the given Parcel
     */
    public static Parcelable.Creator<FeedItem> CREATOR
            = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {

            FeedItem newFeedItem = new FeedItem();
            newFeedItem.feedItemId = in.readLong();
            newFeedItem.createdAt = in.readString();
            newFeedItem.userName = in.readString();
            newFeedItem.userImage = in.readString();
            newFeedItem.storyImage = in.readString();
            newFeedItem.description = in.readString();
            newFeedItem.points = in.readInt();
            newFeedItem.category = in.readString();
            newFeedItem.likesCount = in.readInt();
            newFeedItem.commentsCount = in.readInt();
            // Any nonzero byte reads as true.
            newFeedItem.userLiked = in.readByte() != 0;

            return newFeedItem;
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
