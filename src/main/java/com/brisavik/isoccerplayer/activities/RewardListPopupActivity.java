/*
 * Shows a popup with three reward progress views, filled in from two lists fetched from the
 * server. onCreate first marks all three views not in progress and starts two separate GET
 * requests, "rewards" and "rewarddescs". Each success handler stores its parsed list in a field
 * and calls updateRewardView, so the view is recomputed after whichever response arrives first and
 * again once both are present. updateRewardView reads both fields and treats null as "not loaded
 * yet". A failed request leaves its field null and the view as it was.
 */
package com.brisavik.isoccerplayer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.Reward;
import com.brisavik.isoccerplayer.models.RewardList;
import com.brisavik.isoccerplayer.models.Rewarddesc;
import com.brisavik.isoccerplayer.models.RewarddescList;
import com.brisavik.isoccerplayer.views.RewardProgressView;

import java.util.Collection;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardListPopupActivity extends Activity {

    /**
     * Stays null until the "rewarddescs" request succeeds. It is filled through the sorted import,
     * and the three progress slots take its order.
     */
    protected RewarddescList mRewarddescList;
    protected RewardList mRewardList;

    /**
     * The three slots are positional: slot 1 shows the first matching description, slot 2 the
     * second and slot 3 the third.
     */
    protected RewardProgressView mProgressView1;
    protected RewardProgressView mProgressView2;
    protected RewardProgressView mProgressView3;

    protected TextView mModalTextView;
    protected TextView mStreakTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_list_popup);

        mProgressView1 = (RewardProgressView) findViewById(R.id.reward_list_first_progress);
        mProgressView2 = (RewardProgressView) findViewById(R.id.reward_list_second_progress);
        mProgressView3 = (RewardProgressView) findViewById(R.id.reward_list_third_progress);

        mModalTextView = (TextView) findViewById(R.id.reward_list_popup_title);
        mStreakTextView = (TextView) findViewById(R.id.reward_list_streak_text);

        mProgressView1.setNotInProgress();
        mProgressView2.setNotInProgress();
        mProgressView3.setNotInProgress();

        // Starting both lists at null marks that neither response has arrived; updateRewardView
        // tests for null before using either one.
        mRewarddescList = null;
        mRewardList = null;

        // Both calls only start asynchronous requests and return at once, so the two responses can
        // arrive in either order. That is why each success handler calls updateRewardView itself.
        try {
            loadRewards();
            loadRewarddescs();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first reward whose state is "started" (case-insensitive) and the description with
     * the same rewarddescId. It also keeps only the descriptions from one fixed provider, and the
     * first three of those fill the slots. The active description's goal then decides the slot
     * states. Example: if its goal equals slot 2's goal, slot 1 is completed, slot 2 is in
     * progress and slot 3 is not in progress.
     */
    public void updateRewardView() {

        Predicate<Reward> rewardActivePredicate = new Predicate<Reward>() {
            public boolean apply(Reward input) {
                return input.state.equalsIgnoreCase("started");
            }
        };

        Predicate<Rewarddesc> soccerComPredicate = new Predicate<Rewarddesc>() {
            public boolean apply(Rewarddesc input) {
                return input.provider.equalsIgnoreCase("soccer.com");
            }
        };

        // Null means the lists needed to compute these values have not loaded yet. Later code
        // checks for null before it checks size or presence.
        Collection<Rewarddesc> soccercomRewarddescs = null;
        Optional<Rewarddesc> activeRewarddesc = null;

        if (mRewardList != null) {
            // tryFind returns only the first match, so any later "started" rewards are ignored.
            Optional<Reward> activeReward = Iterables.tryFind(mRewardList.rewards, rewardActivePredicate);

            if (activeReward.isPresent()) {

                final Reward reward = activeReward.get();

                if (mRewarddescList != null) {
                    Predicate<Rewarddesc> idMatchesReward = new Predicate<Rewarddesc>() {
                        public boolean apply(Rewarddesc rewarddesc) {
                            return rewarddesc.rewarddescId == reward.rewarddescId;
                        }
                    };

                    // Collections2.filter returns a live filtered view, not a copy; the toArray
                    // call below takes a fixed snapshot of it.
                    soccercomRewarddescs = Collections2.filter(mRewarddescList.rewarddescs, soccerComPredicate);
                    // Searched in the full list, not the provider-filtered one. An active
                    // description from another provider therefore matches no slot goal and changes
                    // no slot state, though its texts are still shown.
                    activeRewarddesc = Iterables.tryFind(mRewarddescList.rewarddescs, idMatchesReward);
                }
            } else {
                if (mRewarddescList != null) {
                    soccercomRewarddescs = Collections2.filter(mRewarddescList.rewarddescs, soccerComPredicate);
                }
            }

        } else {
            if (mRewarddescList != null) {
                soccercomRewarddescs = Collections2.filter(mRewarddescList.rewarddescs, soccerComPredicate);
            }
        }

        // Each slot needs its own description, so with fewer than three matching descriptions, or
        // none loaded, all three slots are left not in progress.
        if ((soccercomRewarddescs != null) && (soccercomRewarddescs.size() > 2)) {
            Log.d("rewardlist", "has descs and size over 2");
            Rewarddesc[] filteredDescs = new Rewarddesc[soccercomRewarddescs.size()];
            filteredDescs = soccercomRewarddescs.toArray(filteredDescs);

            mProgressView1.setRewarddesc(filteredDescs[0]);
            mProgressView2.setRewarddesc(filteredDescs[1]);
            mProgressView3.setRewarddesc(filteredDescs[2]);

            if ((activeRewarddesc != null) && activeRewarddesc.isPresent()) {

                Rewarddesc rewarddesc = activeRewarddesc.get();

                // Slots are matched by goal value, not by identity. If two slots share a goal, the
                // earlier slot wins.
                if (rewarddesc.goal == filteredDescs[0].goal) {
                    mProgressView1.setInProgress();
                    mProgressView2.setNotInProgress();
                    mProgressView3.setNotInProgress();
                } else if (rewarddesc.goal == filteredDescs[1].goal) {
                    mProgressView1.setCompleted();
                    mProgressView2.setInProgress();
                    mProgressView3.setNotInProgress();
                } else if (rewarddesc.goal == filteredDescs[2].goal) {
                    mProgressView1.setCompleted();
                    mProgressView2.setCompleted();
                    mProgressView3.setInProgress();
                }

                mModalTextView.setText(rewarddesc.modalConfirmation);
                mStreakTextView.setText(rewarddesc.streakDescription);

            } else {
                // With no started reward, or no description matching it, the first slot is treated
                // as the current one and its texts are shown.
                mProgressView1.setInProgress();
                mProgressView2.setNotInProgress();
                mProgressView3.setNotInProgress();
                mModalTextView.setText(filteredDescs[0].modalConfirmation);
                mStreakTextView.setText(filteredDescs[0].streakDescription);
            }
        } else {
            mProgressView1.setNotInProgress();
            mProgressView2.setNotInProgress();
            mProgressView3.setNotInProgress();
        }
    }

    public void loadRewarddescs() throws JSONException {

        // Uses the JSONArray overload of onSuccess, so the response body must be a JSON array. On
        // failure nothing happens and mRewarddescList stays null.
        ISHttpClient.get("rewarddescs", null, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray rewarddescs) {
                mRewarddescList = new RewarddescList();
                mRewarddescList.importDataFromJSONSorted(rewarddescs);
                updateRewardView();
            }

        });
    }

    public void loadRewards() throws JSONException {
        // Uses the unsorted import; only the first "started" reward found in this list is used by
        // updateRewardView.
        ISHttpClient.get("rewards", null, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray rewards) {
                mRewardList = new RewardList();
                mRewardList.importDataFromJSON(rewards);
                updateRewardView();
            }

        });
    }
}
