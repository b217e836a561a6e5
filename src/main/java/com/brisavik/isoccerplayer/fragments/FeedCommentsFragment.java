/*
 * Shows the comments on one feed item and posts new ones. The FeedItem passed to newInstance is
 * read from the arguments. onViewCreated binds the views, attaches a CommentsArrayAdapter and
 * calls getComments, which fetches activities/<feedItemId> and hands the item and its "comments"
 * array to the adapter. submitComment posts to comments with the session's token and account id.
 * On success it clears the input and fetches the list again, so the list shows what the server
 * holds rather than a local copy. The lifecycle callbacks report to analytics, and onPause also
 * hides the keyboard.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.CommentsArrayAdapter;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.FeedItem;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCommentsFragment extends Fragment  {

    protected EditText mMessageEditText;
    protected Button mSubmitButton;
    protected ProgressBar mProgressBar;
    protected ViewFlipper mViewFlipper;
    protected JSONArray mCommentsArray;
    protected CommentsArrayAdapter mCommentsArrayAdapter;
    protected ListView mCommentsListView;
    protected FeedItem mStoryItem;


    private static final String ARG_SHOW_COMMENTS = "showComments";
    private static final String ARG_STORY_ACTIVITY = "storyActivity";

    protected boolean showComments;
    private JSONObject mStoryActivity;

    /**
     * The item goes in as a Parcelable so it is restored with the arguments when the fragment is
     * recreated.
     */
    public static FeedCommentsFragment newInstance(FeedItem feedItem) {
        FeedCommentsFragment fragment = new FeedCommentsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STORY_ACTIVITY, feedItem);
        fragment.setArguments(args);

        return fragment;
    }

    public FeedCommentsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // analytics
        Analytics.onCreate(getActivity().getApplicationContext());

        if (getArguments() != null) {
            this.mStoryItem = (FeedItem) getArguments().get(ARG_STORY_ACTIVITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike onCreate, this does not check for missing arguments, so the fragment must be
        // built through newInstance.
        mStoryItem = getArguments().getParcelable(ARG_STORY_ACTIVITY);
        return inflater.inflate(R.layout.fragment_feed_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        getActivity().getActionBar().setTitle("Comments");

        mSubmitButton = (Button) view.findViewById(R.id.feed_comments_submit_button);
        mCommentsListView  = (ListView) view.findViewById(R.id.feed_comments_list_view);
        mMessageEditText = (EditText) view.findViewById(R.id.feed_comments_message_text);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });


        // The adapter is created before getComments runs, so the response has somewhere to go. The
        // null check in onSuccess covers responses that arrive without one.
        mCommentsArrayAdapter = new CommentsArrayAdapter(getActivity());
        mCommentsListView.setAdapter(mCommentsArrayAdapter);

        try {
            getComments();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // analytics
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // analytics
        Analytics.activityResume(getActivity());

        // analytics - screen tracking
        Analytics.screen("A-Comment View - Player");
    }

    @Override
    public void onPause() {
        // analytics
        Analytics.activityPause(getActivity());
        super.onPause();
        //hide software keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // analytics
        Analytics.activityStop(getActivity());
    }

    /**
     * Each response replaces the adapter's comment array with the server's array. A response
     * without a "comments" array is logged and leaves the list as it was.
     */
    public void getComments() throws JSONException {
        System.out.println("retrieve comments with id "+mStoryItem.feedItemId);
        ISHttpClient.get("activities/"+mStoryItem.feedItemId, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject feedData) {
                // The adapter also receives the story item, so the adapter can use it together
                // with the comments.
                if (mCommentsArrayAdapter != null) {
                    mCommentsArrayAdapter.setFeedItem(mStoryItem);
                    try {
                        mCommentsArrayAdapter.setCommentsArray(feedData.getJSONArray("comments"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // getActivity() is null if the fragment was detached before the response arrived.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(),"update failed",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void submitComment() {
        // Only an empty string is refused, and no request is sent for it.
        if (mMessageEditText.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(),"Please type a message to leave a comment",Toast.LENGTH_LONG).show();
        }
        else {
            Session session = Session.getInstance(this.getActivity().getApplicationContext());
            RequestParams params = new RequestParams();
            params.add("authenticity_token", session.csrfToken);
            // The comment is linked to the feed item as an Activity and to the signed-in account
            // as a User.
            params.add("comment[sourceable_id]", Long.toString(mStoryItem.feedItemId));
            params.add("comment[content]", this.mMessageEditText.getText().toString());
            params.add("comment[creatable_id]", Integer.toString(session.accountId));
            params.add("comment[sourceable_type]", "Activity");
            params.add("comment[creatable_type]", "User");


            ISHttpClient.post("comments", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "message sent", Toast.LENGTH_LONG).show();
                    }

                    // analytics
                    Analytics.track("A-postComment", new Props("category", "activities", "label", "Player"));

                    // The field is cleared before the refetch, and the new comment appears only
                    // once the server returns it.
                    mMessageEditText.setText("");
                    try {
                        getComments();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseObject) {
                    // The typed text stays in the field on failure, so the user can resend it.
                    error.printStackTrace();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(),"Failed to submit Message, please try again.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

}
