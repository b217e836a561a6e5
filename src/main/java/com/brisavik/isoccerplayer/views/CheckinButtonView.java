/*
 * Builds a tappable check-in tile from an inflated layout and reports taps to a listener.
 * setActivitydesc fills the name and points text and arms the button. A tap then passes the
 * activity and the mCheckedIn flag to the callback. setCheckinStatus and setCheckinDictionary both
 * switch between showing the completion image and the points label, and both update the flag the
 * click handler reads.
 */
package com.brisavik.isoccerplayer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Activitydesc;

import org.json.JSONObject;

public class CheckinButtonView extends RelativeLayout {

    /**
     * checkedIn is the view's flag at the moment of the tap, not a new state.
     */
    public interface CheckinButtonCallback {
        void checkinButtonPressed(Activitydesc activitydesc, boolean checkedIn);
    }

    /**
     * Stored by setCheckinDictionary, and storing it always marks the view as checked in.
     */
    protected JSONObject mCheckinDictionary;
    protected Activitydesc mActivitydesc;
    /**
     * Stays false after init until setCheckinStatus or setCheckinDictionary runs.
     */
    protected boolean mCheckedIn;
    protected Button mCheckinButton;
    public TextView mCheckinLabel;
    protected ImageView mCheckinImage;
    protected TextView mCheckinPointsLabel;
    protected ImageView mCheckinCompleteImage;
    String checkinLabelText;
    private CheckinButtonCallback callback;
    LayoutInflater mInflater;

    public CheckinButtonView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init(null, 0);
    }

    public CheckinButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init(attrs, 0);
    }

    public CheckinButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Attaching to this view puts the layout's children directly under it, so the findViewById
        // calls below search them.
        mInflater.inflate(R.layout.sample_checkin_button_view, this, true);
        mCheckinLabel = (TextView)findViewById(R.id.checkin_button_view_label);
        mCheckinImage = (ImageView)findViewById(R.id.checkin_button_view_image);
        mCheckinPointsLabel = (TextView)findViewById(R.id.checkin_button_view_points_label);
        mCheckinCompleteImage = (ImageView)findViewById(R.id.checkin_button_view_complete_image);
        mCheckinButton = (Button)findViewById(R.id.checkin_button_view_button);
        mCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("checkinButton", "clicked button");
                // Taps before setActivitydesc, or with no callback set, are only logged and
                // dropped.
                if(mActivitydesc != null) {
                    Log.d("checkinButton", "has activity");
                    if(callback != null) {
                        callback.checkinButtonPressed(mActivitydesc, mCheckedIn);
                    }
                }
            }
        });

        // Unset attributes come back as null, which leaves the label and points text empty and
        // clears the icon.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CheckinButtonView, defStyle, 0);

        mCheckinLabel.setText(attributes.getString(R.styleable.CheckinButtonView_label));
        mCheckinImage.setImageDrawable(attributes.getDrawable(R.styleable.CheckinButtonView_icon));
        mCheckinPointsLabel.setText(attributes.getString(R.styleable.CheckinButtonView_points));
        mCheckedIn = false;
    }

    public void setActivitydesc(Activitydesc activitydesc) {
        mActivitydesc = activitydesc;
        // A null activitydesc throws NullPointerException here, because the field is read straight
        // after it is assigned.
        mCheckinLabel.setText(mActivitydesc.displayName);
        // For example, defaultPoints 10 is shown as "+10".
        mCheckinPointsLabel.setText("+"+ mActivitydesc.defaultPoints);
        Log.d("checkinButton", "set activitydesc on view");
    }

    public void setCheckinStatus(boolean checkedIn) {
        // Exactly one of the completion image and points label is visible. INVISIBLE keeps the
        // hidden view's space, so the tile does not reflow.
        if(checkedIn) {
            mCheckinCompleteImage.setVisibility(View.VISIBLE);
            mCheckinPointsLabel.setVisibility(View.INVISIBLE);
        } else {
            mCheckinCompleteImage.setVisibility(View.INVISIBLE);
            mCheckinPointsLabel.setVisibility(View.VISIBLE);
        }
        mCheckedIn = checkedIn;
    }

    public void setCheckinDictionary(JSONObject checkinDictionary) {
        // Any argument, null included, gives the same display and flag as setCheckinStatus(true).
        mCheckinCompleteImage.setVisibility(View.VISIBLE);
        mCheckinPointsLabel.setVisibility(View.INVISIBLE);
        mCheckinDictionary = checkinDictionary;
        mCheckedIn = true;
    }

    public void setCallback(CheckinButtonCallback callback) {
        this.callback = callback;
    }

}
