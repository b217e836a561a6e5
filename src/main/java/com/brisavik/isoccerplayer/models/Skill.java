/*
 * Describes one skill with display and internal names, a video URL, per-gender level arrays and a
 * paid-only flag, loaded from JSON or a Parcel. importDataFromJSON copies the levels.male and
 * levels.female arrays into int arrays. writeToParcel writes the fields in the same order CREATOR
 * reads them.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Skill implements Parcelable {

    public static Parcelable.Creator<Skill> CREATOR = new Parcelable.Creator<Skill>() {

        @Override
        public Skill createFromParcel(Parcel source) {

            Skill skill = new Skill();

            skill.skillId = source.readInt();
            skill.name = source.readString();
            skill.internalName = source.readString();
            skill.videoUrl = source.readString();
            // createIntArray reads a length followed by that many ints, matching writeIntArray
            // below.
            skill.levelsMale = source.createIntArray();
            skill.levelsFemale = source.createIntArray();
            // The boolean travels as one byte: 1 for true and 0 for false.
            skill.paidOnly = source.readByte() != 0;

            return skill;
        }

        @Override
        public Skill[] newArray(int i) {
            return new Skill[i];
        }
    };
    public int skillId;
    public String name;
    public String internalName;
    public String videoUrl;
    public int[] levelsMale;
    public int[] levelsFemale;
    public boolean paidOnly;


    public Skill() {}
    public Skill(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * A JSONException at any step leaves that field and all later ones unset. For example, a
     * missing levels object leaves both level arrays and paidOnly at their defaults.
     */
    public void importDataFromJSON(JSONObject jsonData) {
        try {
            skillId = jsonData.getInt("id");
            name = jsonData.getString("display_name");
            internalName = jsonData.getString("internal_name");
            videoUrl = jsonData.getString("video_url");

            JSONArray maleLevelsJSONArray = jsonData.getJSONObject("levels").getJSONArray("male");
            // The array is sized from the JSON length, so an empty male array gives a zero-length
            // int array rather than null.
            levelsMale = new int[maleLevelsJSONArray.length()];
            for (int i = 0; i < maleLevelsJSONArray.length(); i++) {
                levelsMale[i] = maleLevelsJSONArray.getInt(i);
            }

            JSONArray femaleLevelsJSONArray = jsonData.getJSONObject("levels").getJSONArray("female");
            levelsFemale = new int[femaleLevelsJSONArray.length()];
            for (int i = 0; i < femaleLevelsJSONArray.length(); i++) {
                levelsFemale[i] = femaleLevelsJSONArray.getInt(i);
            }

            paidOnly = jsonData.getBoolean("paid_only");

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
        parcel.writeInt(skillId);
        parcel.writeString(name);
        parcel.writeString(internalName);
        parcel.writeString(videoUrl);
        parcel.writeIntArray(levelsMale);
        parcel.writeIntArray(levelsFemale);
        parcel.writeByte((byte) (paidOnly ? 1 : 0));
    }
}
