/*
 * Builds an ordered list of Player objects, one per element of a JSON array and in array order,
 * and passes the list through a Parcel as one value.
 */
package com.brisavik.isoccerplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayerList implements Parcelable {

    public List<Player> players;

    public PlayerList() {
        players = new LinkedList<>();
    }


    /**
     * The list is created first because importDataFromJSON only appends to it.
     */
    public PlayerList(JSONArray jsonData) {
        players = new LinkedList<>();
        importDataFromJSON(jsonData);
    }

    public void importDataFromJSON(JSONArray jsonData) {

        try {
            // A non-object element throws and ends the loop, but the players already added remain
            // in the list.
            for (int i = 0; i < jsonData.length(); i++) {
                Player player = new Player(jsonData.getJSONObject(i));
                players.add(player);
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
        // Each Player is written with its class name, so the reader must supply Player's class
        // loader.
        dest.writeList(this.players);
    }

    public static Parcelable.Creator<PlayerList> CREATOR = new Parcelable.Creator<PlayerList>() {
        @Override
        public PlayerList createFromParcel(Parcel source) {
            PlayerList playerList = new PlayerList();
            // The players are restored in the order they were written, into the list made by the
            // no-arg constructor.
            source.readList(playerList.players, Player.class.getClassLoader());
            return playerList;
        }

        @Override
        public PlayerList[] newArray(int size) {
            return new PlayerList[size];
        }
    };


}
