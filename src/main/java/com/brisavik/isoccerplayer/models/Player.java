/*
 * Holds one player's id, thumbnail URL, first and last name, gender and date of birth. It is
 * filled from a server JSON object or from a Parcel. Parsing stops at the first missing key, and
 * the parcel write and read sequences must keep the same field order.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Player implements Parcelable {

    public int playerId;
    public String playerImage;
    public String firstName;
    public String lastName;
    public String gender;
    public String dob;

    public Player(){
        super();
    }

    public Player(JSONObject jsonData) {
        importDataFromJSON(jsonData);
    }

    /**
     * Every key is required. A failure is printed and swallowed, so the fields after the failing
     * key keep their defaults.
     */
    public void importDataFromJSON(JSONObject playerJSON) {
        try {
            playerId = playerJSON.getInt("id");
            // The image URL comes from picture, then picture, then thumb, then url. This path
            // differs from the mobthumb path Friendship reads.
            playerImage = playerJSON.getJSONObject("picture").getJSONObject("picture").getJSONObject("thumb").getString("url");
            firstName = playerJSON.getString("first_name");
            lastName = playerJSON.getString("last_name");
            gender = playerJSON.getString("gender");
            // The date of birth is kept as the raw string the server sent; it is not parsed.
            dob = playerJSON.getString("dob");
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
        // The order of these writes must match the reads in createFromParcel.
        dest.writeInt(this.playerId);
        dest.writeString(this.playerImage);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.gender);
        dest.writeString(this.dob);
    }

    public static Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel source) {
            Player player = new Player();
            player.playerId = source.readInt();
            player.playerImage = source.readString();
            player.firstName = source.readString();
            player.lastName = source.readString();
            player.gender = source.readString();
            player.dob = source.readString();
            return player;
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

}
