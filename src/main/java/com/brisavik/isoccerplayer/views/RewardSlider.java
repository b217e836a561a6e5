/*
 * Shows a slide-out panel with progress toward a reward and the reward's value. toggleSlider moves
 * the panel by rewriting its top margin inside a parent RelativeLayout, and it tells the callback
 * when the panel opens. setRewardList and setRewarddescList each store their list and then call
 * updateRewardView, so the lists may arrive in either order. updateRewardView picks one of three
 * displays. The first is the first started reward with its matching description. The second is an
 * "all earned" state when none is started and three or more are claimed. The last is the first
 * soccer.com description with zero progress.
 */
package com.brisavik.isoccerplayer.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Reward;
import com.brisavik.isoccerplayer.models.RewardList;
import com.brisavik.isoccerplayer.models.Rewarddesc;
import com.brisavik.isoccerplayer.models.RewarddescList;

import java.util.Collection;

public class RewardSlider extends RelativeLayout {

    /**
     * rewardSliderOpened fires only on the hidden-to-open toggle. rewardSliderMainButtonPressed
     * fires on each tap of the main button.
     */
    public interface RewardSliderCallback {
        void rewardSliderOpened();
        void rewardSliderMainButtonPressed();
    }

    protected TextView mRewardLabel;
    protected ProgressBar mProgressBar;
    protected ImageView mRewardImage;
    protected TextView mRewardValue;
    protected TextView mRewardDays;
    protected Button mSliderButton;
    protected Button mMainButton;
    /**
     * Starts true, so the first toggleSlider call takes the opening branch.
     */
    protected boolean mHidden;
    protected RewarddescList mRewarddescList;
    protected RewardList mRewardList;

    private RewardSliderCallback callback;

    LayoutInflater mInflater;

    public RewardSlider(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init(null, 0);
    }

    public RewardSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init(attrs, 0);
    }

    public RewardSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mInflater.inflate(R.layout.reward_slider, this, true);

        mRewardLabel = (TextView)findViewById(R.id.reward_slider_reward_label);
        mProgressBar = (ProgressBar)findViewById(R.id.reward_slider_progress_view);
        mRewardImage = (ImageView)findViewById(R.id.reward_slider_reward_image);
        mRewardValue = (TextView)findViewById(R.id.reward_slider_reward_value);
        mRewardDays = (TextView)findViewById(R.id.reward_slider_days_label);
        mSliderButton = (Button)findViewById(R.id.reward_slider_star_button);
        mMainButton = (Button)findViewById(R.id.reward_slider_main_button);
        mHidden = true;

        mSliderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSlider();
            }
        });

        mMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    callback.rewardSliderMainButtonPressed();
                }
            }
        });

    }

    public void toggleSlider() {
        // The closed margin is -50dp in pixels. For example, at a display density of 2.0 this is
        // -100.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -50, getResources().getDisplayMetrics());
        // The cast needs the view to be attached to a RelativeLayout parent already. Otherwise it
        // throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();

        if(mHidden) {
            Log.d("rewardslider", "top margin old" + params.topMargin);
            // The opening branch sets the top margin to the negative of the height in the params.
            // A fixed height of 300 px gives a top margin of -300.
            params.setMargins(0, -params.height, 0, 0);
            Log.d("rewardslider", "top margin new" + params.topMargin);
            if(callback != null) {
                callback.rewardSliderOpened();
            }
        } else {
            params.setMargins(0, px, 0 ,0);
        }
        // The flag flips only after the branch is chosen, so the callback fires on the
        // hidden-to-open change.
        mHidden = (mHidden) ? false : true;
        // Re-applying the params makes the parent lay the panel out again with the new margin.
        this.setLayoutParams(params);
    }

    public void setRewardList(RewardList rewardList) {
        mRewardList = rewardList;
        updateRewardView();
    }

    public void setRewarddescList(RewarddescList rewarddescList) {
        mRewarddescList = rewarddescList;
        updateRewardView();
    }

    public void updateRewardView() {

        // State names match ignoring case. A reward with a null state throws inside the filter.
        Predicate<Reward> rewardActivePredicate = new Predicate<Reward>() {
            @Override
            public boolean apply(Reward input) {
                return input.state.equalsIgnoreCase("started");
            }
        };
        Predicate<Reward> rewardCompletedPredicate = new Predicate<Reward>() {
            @Override
            public boolean apply(Reward input) {
                return input.state.equalsIgnoreCase("claimed");
            }
        };
        // Used by both fallback branches, which show the first soccer.com description in list
        // order.
        Predicate<Rewarddesc> soccerComPredicate = new Predicate<Rewarddesc>() {
            @Override
            public boolean apply(Rewarddesc input) {
                return input.provider.equalsIgnoreCase("soccer.com");
            }
        };
        if(mRewardList != null){
            // tryFind returns the first started reward, and any later started ones are ignored.
            // The filter is a live view that is counted only when no reward is started.
            Optional<Reward> activeReward = Iterables.tryFind(mRewardList.rewards, rewardActivePredicate);
            Collection<Reward> completedRewards = Collections2.filter(mRewardList.rewards, rewardCompletedPredicate);

            if(activeReward.isPresent()) {
                final Reward reward = activeReward.get();

                //days passed logic
                if(reward.daysPassed > 0){
                    mRewardDays.setText("0");
                }else {
                    mRewardDays.setText(Integer.toString(reward.currentProgress));
                }

                if(mRewarddescList != null) {
                    Predicate<Rewarddesc> idMatchesReward = new Predicate<Rewarddesc>() {
                        @Override
                        public boolean apply(Rewarddesc rewarddesc) {
                            // Links the started reward to its description by matching
                            // rewarddescId.
                            return rewarddesc.rewarddescId == reward.rewarddescId;
                        }
                    };

                    Optional<Rewarddesc> activeRewarddesc = Iterables.tryFind(mRewarddescList.rewarddescs, idMatchesReward);
                    if(activeRewarddesc.isPresent()) {
                        Rewarddesc rewarddesc = activeRewarddesc.get();
                        mRewardLabel.setText(rewarddesc.popupTitle);
                        // For example, a value of "25.00" shows "$25".
                        mRewardValue.setText("$"+ Math.round(Float.parseFloat(rewarddesc.value)));
                        //reset progress if days passed
                        if(reward.daysPassed > 1){
                            mProgressBar.setProgress(0);
                        }else {
                            // The float cast forces fractional division. For example, 3 of a goal
                            // of 5 gives 0.6, which becomes a progress of 60.
                            float progressFraction = (float)reward.currentProgress / rewarddesc.goal;
                            mProgressBar.setProgress((int)(progressFraction*100));
                        }
                        // These casts assume the progress drawable is a RotateDrawable wrapping a
                        // GradientDrawable, and they throw ClassCastException otherwise. The color
                        // is set on the wrapped shape's fill.
                        RotateDrawable progressShape = (RotateDrawable) mProgressBar.getProgressDrawable();
                        GradientDrawable barShape = (GradientDrawable) progressShape.getDrawable();

                        // Only soccer.com descriptions in red, green or blue change the image and
                        // bar color. Any other keeps whatever was drawn before.
                        if(rewarddesc.color.equalsIgnoreCase("red") && rewarddesc.provider.equalsIgnoreCase("soccer.com")) {
                            mRewardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_red_card_medium));
                            barShape.setColor(getResources().getColor(R.color.rewardRed));
                        } else if(rewarddesc.color.equalsIgnoreCase("green") && rewarddesc.provider.equalsIgnoreCase("soccer.com")) {
                            mRewardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_card_medium));
                            barShape.setColor(getResources().getColor(R.color.rewardGreen));
                        } else if(rewarddesc.color.equalsIgnoreCase("blue") && rewarddesc.provider.equalsIgnoreCase("soccer.com")) {
                            mRewardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_blue_card_medium));
                            barShape.setColor(getResources().getColor(R.color.rewardBlue));
                        }
                    }
                }
            } else if(completedRewards.size() > 2){
                mRewardLabel.setText("You've earned all the rewards!");
                mRewardDays.setText("0");
                mRewardValue.setText("");
                mProgressBar.setProgress(100);
                RotateDrawable progressShape = (RotateDrawable) mProgressBar.getProgressDrawable();
                GradientDrawable barShape = (GradientDrawable) progressShape.getDrawable();
                mRewardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_blue_card_medium));
                barShape.setColor(getResources().getColor(R.color.rewardBlue));


            }else if(mRewarddescList != null){
                Optional<Rewarddesc> activeRewarddesc = Iterables.tryFind(mRewarddescList.rewarddescs, soccerComPredicate);
                if(activeRewarddesc.isPresent()) {
                    Rewarddesc rewarddesc = activeRewarddesc.get();
                    mRewardLabel.setText(rewarddesc.popupTitle);
                    mRewardValue.setText("$"+ Math.round(Float.parseFloat(rewarddesc.value)));
                }else{
                    // With no soccer.com description, the title and value are cleared rather than
                    // left from an earlier call.
                    mRewardLabel.setText("");
                    mRewardValue.setText("");
                }
                mProgressBar.setProgress(0);
                mRewardDays.setText("0");
                mRewardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_red_card_medium));
            }
        }else if(mRewarddescList != null){
            Optional<Rewarddesc> activeRewarddesc = Iterables.tryFind(mRewarddescList.rewarddescs, soccerComPredicate);
            if(activeRewarddesc.isPresent()) {
                Rewarddesc rewarddesc = activeRewarddesc.get();
                mRewardLabel.setText(rewarddesc.popupTitle);
                mRewardValue.setText("$"+ Math.round(Float.parseFloat(rewarddesc.value)));
            }else{
                mRewardLabel.setText("");
                mRewardValue.setText("");
            }
            mProgressBar.setProgress(0);
            mRewardDays.setText("0");
            mRewardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_red_card_medium));
        }

        if(mRewarddescList != null && mRewardList != null) {
            if(mRewardList.rewards.size() >= 0){
            }
        }
    }

    /**
     * Passing null detaches the listener. Both button handlers and toggleSlider check for null
     * before calling it.
     */
    public void setCallback(RewardSliderCallback callback) {
        this.callback = callback;
    }
}
