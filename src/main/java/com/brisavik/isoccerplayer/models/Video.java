/*
 * Models a video entry with a difficulty label, name, topic, URL and an inclusive level range,
 * loaded from JSON or restored from a Parcel. The four strings and two ints are written and read
 * in the same order; changing one side without the other would shift every later value.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Parcelable {

    public static Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {

        @Override
        public Video createFromParcel(Parcel source) {

            Video video = new Video();

            video.diffLevel = source.readString();
            video.name = source.readString();
            video.skillTopic = source.readString();
            video.videoUrl = source.readString();
            video.startLevel = source.readInt();
            video.endLevel = source.readInt();

            return video;
        }

        @Override
        public Video[] newArray(int i) {
            return new Video[i];
        }
    };
    public String diffLevel;
    public String name;
    public String skillTopic;
    public String videoUrl;
    public int startLevel;
    public int endLevel;

    public Video() {}

    public Video(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * One try block covers all keys. A missing name, for example, leaves name and every field
     * after it unset, while diffLevel is still filled.
     */
    public void importDataFromJSON(JSONObject videoJSON) {
        try {
            diffLevel = videoJSON.getString("diff_level");
            name = videoJSON.getString("name");
            skillTopic = videoJSON.getString("skill_topic");
            videoUrl = videoJSON.getString("video_url");
            // startLevel and endLevel bound the level range that VideoList's filter tests.
            startLevel = videoJSON.getInt("start_level");
            endLevel = videoJSON.getInt("end_level");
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
        parcel.writeString(diffLevel);
        parcel.writeString(name);
        parcel.writeString(skillTopic);
        parcel.writeString(videoUrl);
        parcel.writeInt(startLevel);
        parcel.writeInt(endLevel);
    }
}
