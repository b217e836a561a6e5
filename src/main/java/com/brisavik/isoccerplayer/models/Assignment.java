/*
 * Parses one player assignment, including details from its nested "work" object, and carries it
 * across Android components as a Parcelable. The JSON constructor fills the fields through
 * importDataFromJSON, writeToParcel writes them in a fixed order, and CREATOR reads that exact
 * order back into a new instance, so both sides must change together.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Assignment implements Parcelable {

    /**
     * Reads fields in the same sequence writeToParcel writes them; a mismatch would misassign
     * every later value without raising an error.
     */
    public static Parcelable.Creator<Assignment> CREATOR = new Parcelable.Creator<Assignment>() {
        public Assignment createFromParcel(Parcel in) {

            Assignment newAssignment = new Assignment();
            newAssignment.assignmentId = in.readInt();
            newAssignment.complete = in.readByte() != 0;
            newAssignment.playerId = in.readInt();
            newAssignment.workId = in.readInt();
            newAssignment.createdAt = in.readString();

            newAssignment.instructions = in.readString();
            newAssignment.videoId = in.readInt();
            newAssignment.points = in.readInt();
            newAssignment.creatableId = in.readInt();
            newAssignment.videoName = in.readString();
            newAssignment.videoUrl = in.readString();

            return newAssignment;
        }

        public Assignment[] newArray(int size) {
            return new Assignment[size];
        }
    };

    public int assignmentId;
    public boolean complete;
    public int playerId;
    public int workId;
    public String createdAt;

    public String instructions;
    public int videoId;
    public int points;
    public int creatableId;
    public String videoName;
    public String videoUrl;

    public Assignment() {
    }

    public Assignment(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Top-level keys are read first, then the nested "work" object. Any missing key ends the
     * import at that point: if "work" is absent, instructions through videoUrl stay null or 0
     * while the id, flags and createdAt are already set.
     */
    public void importDataFromJSON(JSONObject assignmentJSON) {
        try {
            assignmentId = assignmentJSON.getInt("id");
            complete = assignmentJSON.getBoolean("complete");
            playerId = assignmentJSON.getInt("player_id");
            workId = assignmentJSON.getInt("work_id");
            createdAt = assignmentJSON.getString("created_at");

            JSONObject workJSON = assignmentJSON.getJSONObject("work");
            instructions = workJSON.getString("instructions");
            videoId = workJSON.getInt("video_id");
            points = workJSON.getInt("points");
            creatableId = workJSON.getInt("creatable_id");
            videoName = workJSON.getString("video_name");
            videoUrl = workJSON.getString("video_url");

        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(assignmentId);
        // complete travels as one byte, 1 or 0, and is read back as nonzero meaning true.
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeInt(playerId);
        dest.writeInt(workId);
        dest.writeString(createdAt);

        dest.writeString(instructions);
        dest.writeInt(videoId);
        dest.writeInt(points);
        dest.writeInt(creatableId);
        dest.writeString(videoName);
        dest.writeString(videoUrl);
    }
}
