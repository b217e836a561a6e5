/*
 * Shows a popup that confirms a just-recorded score for a skill, then either sends it to a coach
 * or saves it for a player with no team. The launching intent selects the mode. With a
 * "SCORE_JSON" extra, the score already exists on the server: coaches are fetched, and tapping one
 * sends a PUT that assigns the score to that coach. Without it, the score value and next level
 * come from extras, and the confirm button POSTs a new score. Both modes show the skill name, the
 * score and a badge for the level computed from score, skill and session gender. Every result goes
 * back on the launching intent: RESULT_OK after a successful request, RESULT_CANCELED from the
 * save-practice button.
 */
package com.brisavik.isoccerplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.CoachArrayAdapter;
import com.brisavik.isoccerplayer.classes.Common;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.Coach;
import com.brisavik.isoccerplayer.models.CoachList;
import com.brisavik.isoccerplayer.models.Skill;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreVerificationPopupActivity extends Activity {

    /**
     * Only set in coach mode; holds the server's score record, whose "id" and "score" fields are
     * read later.
     */
    protected JSONObject mScoreData;

    protected TextView mSkillLabel;
    protected ViewFlipper mViewFlipper;
    protected TextView mScoreLabel;
    protected Skill mSkill;
    protected ImageView mBadgeImage;
    protected TextView mBadgeLabel;
    protected ListView mCoachListView;
    protected CoachArrayAdapter mCoachArrayAdapter;
    protected CoachList mCoachList;
    protected RelativeLayout mInputParent;
    protected Button mConfirmButton;
    protected Button mSavePracticeButton;
    protected ProgressBar mProgressBar;

    /**
     * In coach mode this comes from mScoreData; in no-coach mode it comes from the "SCORE_VALUE"
     * extra.
     */
    protected int mScoreValue;
    /**
     * Only set in no-coach mode; saveScoreNoTeam compares the new level against it to decide the
     * "HIGH_SCORE" flag.
     */
    protected int mNextLevel;

    protected boolean hasCoach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle bundle = this.getIntent().getExtras();

        // The layout must be chosen before any findViewById call. Both layouts must contain the
        // shared views looked up below. The coach layout also needs the coach list, and the
        // no-coach layout needs the confirm button, progress bar, flipper and button parent.
        try {
            if (this.getIntent().hasExtra("SCORE_JSON")) {
                setContentView(R.layout.activity_score_verification_popup);
                mScoreData = new JSONObject(bundle.getString("SCORE_JSON"));
                this.hasCoach = true;
            } else {
                setContentView(R.layout.activity_score_verification_popup_no_coach);
                mScoreValue = bundle.getInt("SCORE_VALUE");
                mNextLevel = bundle.getInt("NEXT_LEVEL");
                this.hasCoach = false;
            }
            // Read in both modes; the skill supplies the name, the id for the POST and the level
            // thresholds.
            mSkill = bundle.getParcelable("SKILL");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A touch outside the popup no longer closes it, so it closes through the finish calls in
        // this class.
        this.setFinishOnTouchOutside(false);

        mSavePracticeButton = (Button) this.findViewById(R.id.score_verification_save_practice_button);
        mSkillLabel = (TextView) this.findViewById(R.id.score_verification_skill_title);
        mScoreLabel = (TextView) this.findViewById(R.id.score_verification_score_label);
        mBadgeImage = (ImageView) this.findViewById(R.id.score_verification_badge_image);
        mBadgeLabel = (TextView) this.findViewById(R.id.score_verification_badge_label);

        mSavePracticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = ScoreVerificationPopupActivity.this.getIntent();
                // The original intent is returned unchanged.
                ScoreVerificationPopupActivity.this.setResult(RESULT_CANCELED, i);
                ScoreVerificationPopupActivity.this.finish();
            }
        });

        if (this.hasCoach) {
            // Defaults to 0 when the server record has no "score" field.
            mScoreValue = mScoreData.optInt("score", 0);


            mCoachListView = (ListView) this.findViewById(R.id.score_verification_coach_list);
            // The adapter starts empty; getCoachList fills it when the coaches response arrives.
            mCoachArrayAdapter = new CoachArrayAdapter(this);
            mCoachListView.setAdapter(mCoachArrayAdapter);
            mCoachListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    sendToCoach(mCoachArrayAdapter.getItem(position));
                }
            });

            try {
                this.getCoachList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            mConfirmButton = (Button) this.findViewById(R.id.score_verification_confirm_button);
            mProgressBar = (ProgressBar) this.findViewById(R.id.score_verification_progress);
            mViewFlipper = (ViewFlipper) this.findViewById(R.id.score_verification_view_flipper);
            mInputParent = (RelativeLayout) this.findViewById(R.id.score_verification_buttons_parent);
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScoreVerificationPopupActivity.this.saveScoreNoTeam();
                }
            });
        }


        Session session = Session.getInstance(this);
        // Level is computed once here, only for display; saveScoreNoTeam computes it again to
        // compare with mNextLevel.
        int level = Common.levelForScoreInSkill(mScoreValue, mSkill, session.gender);
        mSkillLabel.setText(mSkill.name);
        mScoreLabel.setText(mScoreValue + " =");

        mBadgeImage.setImageDrawable(getResources().getDrawable(Common.badgeForLevel(level)));
        mBadgeLabel.setText(Integer.toString(level));
        mBadgeLabel.setTextColor(Common.colorForBadgeTextForLevel(level));
    }

    /**
     * Shows the progress bar, then decides whether the score reaches the next level. Example:
     * score level 4 with mNextLevel 4 gives levelRaised true, so "HIGH_SCORE" is true. It then
     * POSTs the player id, skill id and score with the session's CSRF token. On failure the input
     * buttons come back with a toast, and the popup stays open for a retry.
     */
    public void saveScoreNoTeam() {
        this.showProgressIndicator(true);

        Session session = Session.getInstance(this);

        boolean levelRaised;

        if (Common.levelForScoreInSkill(mScoreValue, mSkill, session.gender) >= mNextLevel) {
            levelRaised = true;
        } else {
            levelRaised = false;
        }

        RequestParams params = new RequestParams();
        params.add("authenticity_token", session.csrfToken);
        params.add("score[player_id]", Integer.toString(session.accountId));
        params.add("score[skill_id]", Integer.toString(mSkill.skillId));
        params.add("score[score]", Integer.toString(mScoreValue));

        ISHttpClient.post("scores", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseObject) {
                ScoreVerificationPopupActivity.this.showProgressIndicator(false);
                Toast.makeText(ScoreVerificationPopupActivity.this, "Failed to submit score, please try again.", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {

                ScoreVerificationPopupActivity.this.showProgressIndicator(false);

                Intent i = ScoreVerificationPopupActivity.this.getIntent();

                // The flag is added to the launching intent, so the caller reads it from the
                // result data.
                if (levelRaised) {
                    i.putExtra("HIGH_SCORE", true);
                } else {
                    i.putExtra("HIGH_SCORE", false);
                }

                // The extras ride on the launching intent.
                ScoreVerificationPopupActivity.this.setResult(RESULT_OK, i);
                ScoreVerificationPopupActivity.this.finish();
            }
        });
    }

    /**
     * Sends a PUT to "scores/<id>" with the coach's id as the score's sendable id. If the record
     * has no "id", the path uses -1. On success the popup finishes with RESULT_OK and adds no
     * extras; on failure it stays open after a toast.
     */
    public void sendToCoach(Coach coach) {

        Session session = Session.getInstance(this);

        RequestParams params = new RequestParams();
        params.add("authenticity_token", session.csrfToken);
        params.add("score[sendable_id]", Integer.toString(coach.coachId));
        ISHttpClient.put("scores/"+ mScoreData.optInt("id", -1),
                params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseObject) {
                        Toast.makeText(ScoreVerificationPopupActivity.this, "Failed to submit score, please try again.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {

                        Intent i = ScoreVerificationPopupActivity.this.getIntent();
                        ScoreVerificationPopupActivity.this.setResult(RESULT_OK, i);
                        ScoreVerificationPopupActivity.this.finish();
                    }
                }
        );

    }


    /**
     * Replaces the adapter's contents instead of appending to them. The null check is needed
     * because the adapter exists only in coach mode.
     */
    protected void setCoachList(CoachList coachList) {
        mCoachList = coachList;

        if (mCoachArrayAdapter != null) {
            mCoachArrayAdapter.clear();
            mCoachArrayAdapter.addAll(mCoachList.coaches);
        }
    }

    /**
     * A failed request shows a short toast and leaves the coach list empty, so the user can still
     * leave through the save-practice button.
     */
    public void getCoachList() throws JSONException {
        ISHttpClient.get("coaches", null, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {

                Toast.makeText(ScoreVerificationPopupActivity.this, "unable to get coaches",Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray coachArray) {

                CoachList coachList = new CoachList();
                coachList.importDataFromJSON(coachArray);

                ScoreVerificationPopupActivity.this.setCoachList(coachList);
            }

        });
    }


    /**
     * Switches the flipper by looking up each child's index, so it does not depend on the order of
     * the flipper's children. These views exist only in the no-coach layout, which is the only
     * mode that calls this method.
     */
    public void showProgressIndicator(boolean show) {

        if (show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mInputParent));
        }

    }

}
