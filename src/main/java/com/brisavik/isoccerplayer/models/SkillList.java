/*
 * Holds Skill objects parsed in array order from a JSON array and moves them through a Parcel as a
 * single list. Both constructors start from an empty linked list, which the JSON import or CREATOR
 * then fills.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SkillList implements Parcelable {

    public static Parcelable.Creator<SkillList> CREATOR = new Parcelable.Creator<SkillList>() {

        @Override
        public SkillList createFromParcel(Parcel source) {

            SkillList skillList = new SkillList();
            // readList adds to the list it is given, so the new empty list ends up holding exactly
            // the parcelled skills.
            source.readList(skillList.skills, Skill.class.getClassLoader());

            return skillList;
        }

        @Override
        public SkillList[] newArray(int i) {
            return new SkillList[i];
        }
    };
    public List<Skill> skills;

    public SkillList() {
        skills = new LinkedList<Skill>();
    }
    public SkillList(JSONArray jsonData) {
        skills = new LinkedList<Skill>();
        importDataFromJSON(jsonData);
    }

    /**
     * Entries accumulate across calls; a JSONException ends the loop, and the skills parsed before
     * it are kept.
     */
    public void importDataFromJSON(JSONArray skillsJSONArray) {
        try {
            for (int i = 0; i < skillsJSONArray.length(); i++) {
                Skill skill = new Skill(skillsJSONArray.getJSONObject(i));
                skills.add(skill);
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
        parcel.writeList(skills);
    }
}
