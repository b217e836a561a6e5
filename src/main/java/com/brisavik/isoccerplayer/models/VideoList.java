/*
 * Keeps Video objects from a JSON array and parcels them as one list. importDataFromJSON appends
 * every element, while importDataWithHighLevelFromJSON appends only videos whose level range
 * covers a given level. Both start from the empty linked list made by the constructors.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoList implements Parcelable {

    public static Parcelable.Creator<VideoList> CREATOR = new Parcelable.Creator<VideoList>() {

        @Override
        public VideoList createFromParcel(Parcel source) {

            VideoList videoList = new VideoList();
            // readList appends into the empty list, rebuilding each Video with its class loader.
            source.readList(videoList.videos, Video.class.getClassLoader());

            return videoList;
        }

        @Override
        public VideoList[] newArray(int i) {
            return new VideoList[i];
        }
    };
    public List<Video> videos;

    public VideoList() {
        videos = new LinkedList<Video>();
    }

    public VideoList(JSONArray jsonData) {
        videos = new LinkedList<Video>();
        importDataFromJSON(jsonData);
    }

    public void importDataFromJSON(JSONArray jsonData) {
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                Video video = new Video(jsonData.getJSONObject(i));
                videos.add(video);
            }
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Every element is still parsed before filtering. A JSONException stops the loop, and videos
     * added before it are kept.
     */
    public void importDataWithHighLevelFromJSON(JSONArray jsonData, int highLevel) {
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                Video video = new Video(jsonData.getJSONObject(i));
                // The range is inclusive at both ends: with startLevel 3 and endLevel 5, a
                // highLevel of 3 or 5 passes while 6 does not.
                if ((video.startLevel <= highLevel) && (video.endLevel >= highLevel)) {
                    videos.add(video);
                }
            }
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeList(videos);
    }

}
