/*
 * Draws one reward row from a Rewarddesc in one of three styles. setRewarddesc writes the rounded
 * dollar value and the goal text, and it picks a coupon drawable from the description's color.
 * setInProgress, setCompleted and setNotInProgress restyle the background, arrow, check mark and
 * text color. The first two reuse the coupon picked earlier, so setRewarddesc must run before
 * them. Otherwise the coupon slot is cleared, because mCouponImage is still null.
 */
package com.brisavik.isoccerplayer.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Rewarddesc;

public class RewardProgressView extends LinearLayout {

    public Rewarddesc mRewarddesc;
    protected TextView mViewText;
    protected TextView mValueLabel;
    protected ImageView mValueBg;
    protected ImageView mArrowImage;
    protected ImageView mCheckImage;
    /**
     * Chosen in setRewarddesc. It stays null, or keeps an earlier pick, when the color is not red,
     * green or blue.
     */
    protected Drawable mCouponImage;
    protected ImageView mBackgroundImage;

    LayoutInflater mInflater;

    public RewardProgressView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init(null, 0);
    }

    public RewardProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init(attrs, 0);
    }

    public RewardProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The layout is attached to this view, so the lookups below find its children.
        mInflater.inflate(R.layout.reward_progress_view, this, true);
        mValueBg = (ImageView)findViewById(R.id.reward_progress_view_value_bg);
        mValueLabel = (TextView)findViewById(R.id.reward_progress_view_value_label);
        mViewText = (TextView)findViewById(R.id.reward_progress_view_text);
        mCheckImage = (ImageView)findViewById(R.id.reward_progress_view_check);
        mArrowImage = (ImageView)findViewById(R.id.reward_progress_view_arrow);
        mBackgroundImage = (ImageView)findViewById(R.id.reward_progress_view_background_image);
    }

    public void setRewarddesc(Rewarddesc rewarddesc) {
        mRewarddesc = rewarddesc;
        // value must be a numeric string. For example, "9.5" parses, rounds to 10 and shows "$10".
        // Text that is not a number throws NumberFormatException.
        mValueLabel.setText("$"+Math.round(Float.parseFloat(mRewarddesc.value)));
        mViewText.setText(mRewarddesc.popupGoalText);

        // The match ignores case. Any other color leaves mCouponImage unchanged, and a null color
        // throws NullPointerException.
        if(mRewarddesc.color.equalsIgnoreCase("red")){
            mCouponImage = getResources().getDrawable(R.drawable.red_card_small);
        }else if(mRewarddesc.color.equalsIgnoreCase("green")){
            mCouponImage = getResources().getDrawable(R.drawable.green_card_small);
        }else if(mRewarddesc.color.equalsIgnoreCase("blue")){
            mCouponImage = getResources().getDrawable(R.drawable.blue_card_small);
        }
    }

    /**
     * Shows the arrow instead of the check and draws the text in the main blue.
     */
    public void setInProgress() {
        mBackgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.item_list_nodone));
        mArrowImage.setVisibility(View.VISIBLE);
        mCheckImage.setVisibility(View.INVISIBLE);
        mViewText.setTextColor(getResources().getColor(R.color.mainBlueColor));
        mValueBg.setImageDrawable(mCouponImage);
    }

    /**
     * Swaps the arrow for the check on the done background and turns the text white.
     */
    public void setCompleted() {
        mBackgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.item_list_done));
        mArrowImage.setVisibility(View.INVISIBLE);
        mCheckImage.setVisibility(View.VISIBLE);
        mValueBg.setImageDrawable(mCouponImage);
        mViewText.setTextColor(Color.WHITE);
    }

    /**
     * Always uses the gray coupon, so this style does not depend on setRewarddesc having run.
     */
    public void setNotInProgress() {
        mBackgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.item_list_nodone));
        mArrowImage.setVisibility(View.INVISIBLE);
        mCheckImage.setVisibility(View.INVISIBLE);
        mValueBg.setImageDrawable(getResources().getDrawable(R.drawable.gray_card_small));
        mViewText.setTextColor(getResources().getColor(R.color.lightGrayTextColor));
    }

}
