/*
 * Shows the signed-in player's friends and lets them add a friend by typing that friend's player
 * code. It also lets them share their own code through a send intent, and unfollow a friend after
 * confirming in a dialog. onViewCreated binds the views, installs the list adapter with this
 * fragment as its callback, shows the player code from the shared Session and starts the first
 * getFriends request. Adding and unfollowing each send a PUT carrying the session's CSRF token,
 * and both the success and failure handlers call getFriends, so the list is rebuilt from the
 * server after every attempt rather than edited locally. The lifecycle overrides forward start,
 * resume, pause and stop to the analytics library.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.FriendsArrayAdapter;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.Friendship;
import com.brisavik.isoccerplayer.models.FriendshipList;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FriendListFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FriendListFragment extends Fragment implements FriendsArrayAdapter.FriendsArrayAdapterCallback {

    //Data Model
    protected FriendshipList mFriendshipList;

    //Views
    protected EditText mCodeEntryField;
    /**
     * Pressing this runs addFriend, which reads the code from mCodeEntryField.
     */
    protected Button mAddFriendButton;
    protected Button mSendCodeButton;
    /**
     * Filled once in onViewCreated from Session.playerCode.
     */
    protected TextView mPlayerCodeLabel;

    /**
     * Rows come from mFriendsArrayAdapter, which is refilled by each successful getFriends
     * response.
     */
    protected ListView mFriendsListView;
    protected FriendsArrayAdapter mFriendsArrayAdapter;


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FriendListFragment.
     */
    public static FriendListFragment newInstance() {
        // The Bundle is empty, so getArguments() is non-null, but no argument is ever read from
        // it.
        FriendListFragment fragment = new FriendListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public FriendListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // The application context is passed rather than the activity.
        Analytics.onCreate(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_friend_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set up the view
        getActivity().getActionBar().setTitle("Friends");

        //stash the code entry field
        mCodeEntryField = (EditText) view.findViewById(R.id.friends_view_code_entry);

        //stash add friend button
        mAddFriendButton = (Button) view.findViewById(R.id.friends_view_add_button);

        //stash ui views
        mFriendsListView = (ListView) view.findViewById(R.id.friends_view_list);
        // Filled with the player's own code below; the send button shares that same code.
        mPlayerCodeLabel = (TextView) view.findViewById(R.id.friends_view_player_code);
        mSendCodeButton = (Button) view.findViewById(R.id.friends_view_send_code_button);

        //wire up adapter
        mFriendsArrayAdapter = new FriendsArrayAdapter(getActivity());
        mFriendsListView.setAdapter(mFriendsArrayAdapter);
        // The callback lets a row's unfriend action reach unfriendPressed in this fragment.
        mFriendsArrayAdapter.setCallback(this);

        //wire up add friend button
        mAddFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriend();
            }
        });

        mSendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Session is read at click time, so the shared text carries whatever playerCode
                // holds at that moment.
                Session mySession = Session.getInstance(getActivity().getApplicationContext());
                //open share dialog with the code
                Intent sendIntent = new Intent();
                // ACTION_SEND with a text/plain type lets the system offer any app that accepts
                // shared text.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Start playing iSoccer with me! Download the app - https://play.google.com/store/apps/details?id=com.brisavik.isoccerplayer - create a free player account and enter my Player Code (" + mySession.playerCode + ") in your profile under friends.");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        //set up the player code label
        Session session = Session.getInstance(getActivity().getApplicationContext());
        mPlayerCodeLabel.setText("My Code: " + session.playerCode);

        //pull friends from endpoint
        try {
            // The request runs asynchronously; the list stays empty until its onSuccess fills the
            // adapter.
            getFriends();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        session.updatePlayerSession();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.activityResume(getActivity());
        Analytics.screen("A-Friends View");
    }

    @Override
    public void onPause() {
        Analytics.activityPause(getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    /**
     * Only a completely empty field is rejected with a toast; any other text, even spaces, is sent
     * as the code.
     */
    public void addFriend() {
        if (mCodeEntryField.getText().toString().equalsIgnoreCase("")) {
            //present dialog that empty was entered
            Toast.makeText(getActivity().getApplicationContext(), "Please enter your friend's code to add them as an iSoccer friend.", Toast.LENGTH_LONG).show();
        } else {
            //call joinfriend
            Session session = Session.getInstance(getActivity().getApplicationContext());
            RequestParams requestParams = new RequestParams();
            // The CSRF token from the session goes with the request as authenticity_token.
            requestParams.add("authenticity_token", session.csrfToken);
            // Nested form key, so the server receives join_player_code inside the player
            // parameters.
            requestParams.add("player[join_player_code]", mCodeEntryField.getText().toString());

            // The join is a PUT to the player's own record, players/<accountId>, not to a
            // friendship resource.
            ISHttpClient.put("players/" + session.accountId, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Logged only after the server accepts the code.
                    Analytics.track("A-joinedFriend", new Props("category", "friends", "label", "Player"));

                    //clear the text field
                    mCodeEntryField.setText("");
                    //refresh friends list
                    try {
                        // Reloading pulls the new friendship from the server instead of adding a
                        // row locally.
                        getFriends();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    // The response can arrive after the fragment is detached, when getActivity()
                    // is null, so the toast is skipped then.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Failed to add friend, please check the friend code and try again.", Toast.LENGTH_LONG).show();
                    }
                    //refresh friends list
                    try {
                        // Reloaded on failure too, so the list matches the server's state.
                        getFriends();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches every friendship, keeps only active ones that are not the player's own account, and
     * replaces the adapter contents with them.
     */
    public void getFriends() throws JSONException {
        ISHttpClient.get("friendships", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                // Session needs a context, so a response that arrives after detaching is dropped.
                if (getActivity() == null) {
                    return;
                }
                Session session = Session.getInstance(getActivity().getApplicationContext());
                //filter into active friends array
                JSONArray activeFriends = new JSONArray();

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        //only include activeFriends friends
                        try {
                            // Example: for entries {id 5, active}, {id 7, inactive} and {id equal
                            // to accountId, active}, only id 5 is kept.
                            if (jsonArray.getJSONObject(i).getBoolean("friendship_active") && jsonArray.getJSONObject(i).getInt("id") != session.accountId) {
                                activeFriends.put(jsonArray.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            // An entry missing friendship_active or id, or holding the wrong type,
                            // is logged and skipped while the loop goes on.
                            Log.d("playerprofile", "bad friend access");
                        }
                    }
                }
                //populate listview
                mFriendshipList = new FriendshipList();
                // The filtered array, not the raw response, becomes the model.
                mFriendshipList.importDataFromJSON(activeFriends);

                if (mFriendsArrayAdapter != null) {
                    // Clearing before addAll replaces the rows instead of appending duplicates on
                    // each reload.
                    mFriendsArrayAdapter.clear();
                    mFriendsArrayAdapter.addAll(mFriendshipList.friendships);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (getActivity() != null) {
                    // Shown only while attached; the current rows are left as they are.
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Asks for confirmation first; only the positive button sends the unfollow request.
     */
    @Override
    public void unfriendPressed (final Friendship friendToBeUnfollowed){

        new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to unfollow " + friendToBeUnfollowed.firstName + " " + friendToBeUnfollowed.lastName + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Session session = Session.getInstance(getActivity().getApplicationContext());
                        RequestParams requestParams = new RequestParams();
                        requestParams.add("authenticity_token", session.csrfToken);
                        // The friendship is addressed by the friend's playerId, and only the CSRF
                        // token is sent as a body.
                        ISHttpClient.put("friendships/" + friendToBeUnfollowed.playerId, requestParams, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Logged only after the server accepts the unfollow.
                                Analytics.track("A-unfollowedFriend", new Props("category", "friends", "label", "Player"));

                                //refresh friends list
                                try {
                                    getFriends();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Failed to remove friend, please try again.", Toast.LENGTH_SHORT).show();
                                }
                                //refresh friends list
                                try {
                                    // Reloading even after a failed unfollow keeps the rows in
                                    // step with the server.
                                    getFriends();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Declining just closes the dialog with no request.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }
}
