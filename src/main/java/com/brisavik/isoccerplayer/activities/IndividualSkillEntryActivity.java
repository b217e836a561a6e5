/*
 * Shows one skill passed in through the launching intent, lets the player submit a score for it,
 * opens its guide, timer and training videos, and charts the skill's scores as colored bars.
 * onCreate wires the views and the plot, then getGraph fetches score history from the "graphs"
 * endpoint. Its success handler stores the levels and the data array, then updateLevels refreshes
 * the badges and calls updateChart to rebuild the bar series from that same array. The chart
 * reverses the array order, so the bar renderer and the tap handler both map bar index j back to
 * data entry length - j - 1. Paid-only skills stay locked while the session's currentSubscription
 * is -1, and team bus events, received only between onResume and onPause, refresh the lock
 * overlay. Submitting either posts the score to the server or hands it to a verification popup,
 * and onActivityResult shows the matching outcome dialog.
 */
package com.brisavik.isoccerplayer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidplot.LineRegion;
import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.Common;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.fragments.ChallengeVideosFragment;
import com.brisavik.isoccerplayer.models.Skill;
import com.segment.android.Analytics;
import com.segment.android.models.Props;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Activity that represents an individual playable skill.  This is where the user can input/edit scores, watch the guide video, watch a timer video,
//watch training videos, and see a graph of their progression.

@SuppressWarnings("unused")
public class IndividualSkillEntryActivity extends BaseActivity  implements View.OnTouchListener {
	
	/**
	 * Intent extra key under which the caller puts the Skill parcelable; onCreate reads it with no
	 * fallback, so every launch must supply it.
	 */
	public final static String SELECTED_SKILL = "SELECTED_SKILL";
	
	protected XYPlot plot;
	
    private static final String NO_SELECTION_TXT = "Touch bar to select.";

    /**
     * Bar the player last tapped, stored as its index in the series together with the series
     * itself; null when the tap was outside the grid or no point was found.
     */
    private Pair<Integer, XYSeries> selection;

    private MyBarFormatter selectionFormatter;
    //bar colors for different levels. Colors come from Common.colorForLevel
    protected MyBarFormatter formatLevel0;
    protected MyBarFormatter formatLevel1;
    protected MyBarFormatter formatLevel2;
    protected MyBarFormatter formatLevel3;
    protected MyBarFormatter formatLevel4;
    protected MyBarFormatter formatLevel5;
    protected MyBarFormatter formatLevel6;
    protected MyBarFormatter formatLevel7;
    protected MyBarFormatter formatLevel8;
    protected MyBarFormatter formatLevel9;
    protected MyBarFormatter formatLevel10;


    //keep reference to our buttons and images and labels
    protected ImageView mBadgeImage;
    protected TextView mBadgeText;
    protected TextView mHighScoreLabel;
    protected ImageView mNextBadgeImage;
    protected TextView mNextBadgeText;
    protected TextView mNextScoreLabel;
    protected Button mSubmitButton;
    protected Button mGuideButton;
    protected Button mTimerButton;
    protected Button mTrainingButton;
    protected EditText mScoreEditText;
    /**
     * Skill being shown. It supplies the id for both requests, the level thresholds for the chart
     * range and bar colors, the video URL and the paidOnly flag.
     */
    protected Skill mSkill;
    protected ProgressBar mProgressBar;
    protected ViewFlipper mViewFlipper;
    protected LinearLayout mInputParent;
    protected View mNoSubscriptionView;

    //graph data storage
    protected JSONArray mGraphData;
    /**
     * Series rebuilt from mGraphData in reverse order by updateChart and replaced on every
     * refresh.
     */
    protected XYSeries series1;
    /**
     * Summary values from the last "graphs" response, each 0 when its field is absent; mHighLevel
     * is also handed to the training videos fragment.
     */
    protected int mHighLevel;
    protected int mHighScore;
    protected int mNextLevel;
    protected int mNextLevelScore;

    /**
     * Views, listeners and plot settings are all set up before getGraph runs at the end, because
     * its asynchronous success handler writes into the labels and the plot looked up here.
     */
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_individual_skill_entry);
        
        //set up the action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        //get bundle with current skill
        mSkill = getIntent().getExtras().getParcelable(SELECTED_SKILL);
        
        Analytics.onCreate(this);
        
        // The title is set again to this name when the training fragment is popped with the home
        // button.
        getActionBar().setTitle(mSkill.name);
        
        //connect references to buttons/text
        plot = (XYPlot) findViewById(R.id.mySimpleXYPlot);

        // Only ACTION_DOWN selects a bar; returning true for every event keeps the whole gesture
        // with this listener.
        plot.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							Log.d("individualskill","plot touched");
							onPlotClicked(new PointF(event.getX(), event.getY()));
						}
						return true;
					}
				}
		);

        mBadgeImage = (ImageView) findViewById(R.id.individual_skill_level_image);
        mBadgeText = (TextView) findViewById(R.id.individual_skill_level_label);
        mHighScoreLabel = (TextView) findViewById(R.id.individual_skill_high_score_label);
        mNextBadgeImage = (ImageView) findViewById(R.id.individual_skill_next_level_image);
        mNextBadgeText = (TextView) findViewById(R.id.individual_skill_next_level_label);
        mNextScoreLabel = (TextView) findViewById(R.id.individual_skill_next_level_score_label);
        mScoreEditText = (EditText) findViewById(R.id.individual_skill_score_edit_text);
        mSubmitButton = (Button) findViewById(R.id.individual_skill_submit_button);
        mGuideButton = (Button) findViewById(R.id.individual_skill_guide_button);
        mTimerButton = (Button) findViewById(R.id.individual_skill_timer_button);
        mTrainingButton = (Button) findViewById(R.id.individual_skill_training_button);
        mNoSubscriptionView = findViewById(R.id.individual_skill_no_subscription);
        mProgressBar = (ProgressBar) findViewById(R.id.individual_skill_progress);
        mViewFlipper = (ViewFlipper) findViewById(R.id.individual_skill_view_flipper);
        mInputParent = (LinearLayout) findViewById(R.id.individual_skill_input_parent);
        
        // The overlay starts hidden and is shown only for a paid-only skill when the session has
        // no subscription.
        mNoSubscriptionView.setVisibility(View.INVISIBLE);

        final Session session = Session.getInstance(this);

        // A currentSubscription of -1 means no subscription. The bus handlers below re-check this
        // same condition and show or hide the overlay.
        if(session.currentSubscription == -1 && mSkill.paidOnly) {
        	mNoSubscriptionView.setVisibility(View.VISIBLE);
            // re-request for most up-to-date team subscription data
        	session.updateCurrentTeamSession();
        }

        //set listeners
        mSubmitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each button repeats the subscription check on click and reads the session at
                // click time, so a later change in the session unlocks the buttons without
                // recreating the activity.
                if(session.currentSubscription != -1 || !mSkill.paidOnly) {
                    submitPressed();
                }
            }
        });
        
        mTimerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(session.currentSubscription != -1 || !mSkill.paidOnly) {
                    showTimerVideo();
                }
            }
        });
        
        mGuideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(session.currentSubscription != -1 || !mSkill.paidOnly) {
                    showSkillVideo();
                }
            }
        });
        
        mTrainingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(session.currentSubscription != -1 || !mSkill.paidOnly) {
                    showTrainingVideos();
                }
            }
        });

        //setup the bar formatters
        selectionFormatter = new MyBarFormatter(Color.WHITE, Color.WHITE);
        // One formatter per level from 0 to 10, with the same color for fill and border.
        // MyBarRenderer.getFormatter picks among them per bar.
        formatLevel0 = new MyBarFormatter(Common.colorForLevel(0), Common.colorForLevel(0));
        formatLevel1 = new MyBarFormatter(Common.colorForLevel(1), Common.colorForLevel(1));
        formatLevel2 = new MyBarFormatter(Common.colorForLevel(2), Common.colorForLevel(2));
        formatLevel3 = new MyBarFormatter(Common.colorForLevel(3), Common.colorForLevel(3));
        formatLevel4 = new MyBarFormatter(Common.colorForLevel(4), Common.colorForLevel(4));
        formatLevel5 = new MyBarFormatter(Common.colorForLevel(5), Common.colorForLevel(5));
        formatLevel6 = new MyBarFormatter(Common.colorForLevel(6), Common.colorForLevel(6));
        formatLevel7 = new MyBarFormatter(Common.colorForLevel(7), Common.colorForLevel(7));
        formatLevel8 = new MyBarFormatter(Common.colorForLevel(8), Common.colorForLevel(8));
        formatLevel9 = new MyBarFormatter(Common.colorForLevel(9), Common.colorForLevel(9));
        formatLevel10 = new MyBarFormatter(Common.colorForLevel(10), Common.colorForLevel(10));
        
        //hide most of the chart decorations, they are unnecessary here
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        // Painting the grid, labels and lines white on a white background hides them.
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
        plot.setBackgroundColor(Color.WHITE);
        plot.setBorderStyle(Plot.BorderStyle.NONE, (Float)null, (Float) null);
        plot.setPlotMargins(0,0,0,0);
        plot.setPlotPadding(0,0,0,0);
        plot.setGridPadding(0,0,0,0);
        // Removing the legend, axis label and title widgets from the layout lets the graph widget
        // take the whole plot area configured below.
        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.getLayoutManager().remove(plot.getDomainLabelWidget());
        plot.getLayoutManager().remove(plot.getRangeLabelWidget());
        plot.getLayoutManager().remove(plot.getTitleWidget());
        plot.setDomainLabelWidget(null);
        plot.setRangeLabelWidget(null);
        plot.getBorderPaint().setColor(Color.WHITE);
        plot.getBackgroundPaint().setColor(Color.WHITE);

        // Zero label widths and null paints stop the plot from reserving space for, or drawing,
        // tick labels and origin lines.
        plot.getGraphWidget().setDomainLabelWidth(0);
        plot.getGraphWidget().setRangeLabelWidth(0);
        plot.getGraphWidget().setDomainLabelPaint(null);
        plot.getGraphWidget().setDomainOriginLabelPaint(null);
        plot.getGraphWidget().setRangeLabelPaint(null);
        plot.getGraphWidget().setRangeOriginLabelPaint(null);

        plot.getGraphWidget().setDomainOriginLinePaint(null);
        plot.getGraphWidget().setRangeOriginLinePaint(null);

        // Anchors the graph at the top left and makes it fill the plot, so the grid rectangle that
        // onPlotClicked tests covers the view.
        plot.getGraphWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
        plot.getGraphWidget().setSize(new SizeMetrics(0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL));
        
        // Starts the asynchronous fetch; until it succeeds mGraphData stays null and the plot has
        // no series.
        getGraph();
    }
    protected void onStart() {
    	super.onStart();
    	Analytics.activityStart(this);
    };

    protected void onStop() {
    	super.onStop();
    	Analytics.activityStop(this);
    };

    /**
     * Registration here and unregistration in onPause mean team events reach this screen only
     * while it is in the foreground; the two calls must stay paired.
     */
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        Analytics.activityResume(this);
        Analytics.screen("A-Score Entry View");
    }
    
    /**
     * Unregisters before super.onPause, mirroring the registration in onResume.
     */
    @Override
    protected void onPause() {
    	Analytics.activityPause(this);
        BusProvider.getInstance().unregister(this);
    	super.onPause();        
    }

    //called when the plot was clicked or tapped
    private void onPlotClicked(PointF xyPixel) {
    	//only calculate the closest point if the click occurred within the actual graph, otherwise reset the selection
		if(plot.getGraphWidget().getGridRect().contains(xyPixel.x, xyPixel.y)) {
			Log.d("individualskill","plot touched in grid at point " + xyPixel.x + ", " + xyPixel.y);

			// Converts the touch pixel into domain and range values so that distances are compared
			// in chart units rather than in pixels.
			Number x = plot.getXVal(xyPixel);
			Number y = plot.getYVal(xyPixel);
			// Cleared before the search, so a tap over a series with no usable points ends with no
			// selection.
			selection = null;
			double xDistance = 0;
			double yDistance = 0;
			// find the closest value to the selection:
			for (XYSeries series : plot.getSeriesSet()) {

                Log.d("individualskill","check series " + series.toString());
				// Nearest-point search. A bar wins if it is closer along x. On an equal x distance
				// it wins only if it is also closer along y and its top is at or above the touched
				// value. Example: a tap exactly midway between bars 3 and 4 keeps bar 3, which was
				// found first, unless bar 4 is nearer in y and reaches the tap height.
				for (int i = 0; i < series.size(); i++) {
					Number thisX = series.getX(i);
					Number thisY = series.getY(i);
					// Entries with a null x or y are skipped, so they can never be selected.
					if (thisX != null && thisY != null) {
						double thisXDistance = LineRegion.measure(x, thisX).doubleValue();
						double thisYDistance = LineRegion.measure(y, thisY).doubleValue();
						if (selection == null) {
							selection = new Pair<Integer, XYSeries>(i, series);
							xDistance = thisXDistance;
							yDistance = thisYDistance;
						} else if (thisXDistance < xDistance) {
							selection = new Pair<Integer, XYSeries>(i, series);
							xDistance = thisXDistance;
							yDistance = thisYDistance;
						} else if (thisXDistance == xDistance &&
								thisYDistance < yDistance &&
								thisY.doubleValue() >= y.doubleValue()) {
							selection = new Pair<Integer, XYSeries>(i, series);
							xDistance = thisXDistance;
							yDistance = thisYDistance;
						}
					}
				}
			}
		} else {
			// if the press was outside the graph area, deselect
			selection = null;
			Log.d("individualskill", "touch was null");
		}

		// No dialog opens when no bar was found, but the plot is still redrawn at the end.
		if (selection == null) {
            Log.d("individualskill", "touch was still null");
		} else {
            Log.d("individualskill", "found a plot for touch " + selection.second.getY(selection.first));
            
            //find selected graph entry
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Bar index j maps to data entry length - j - 1 because updateChart reversed the
            // array; with 20 entries, bar 0 is entry 19 and bar 19 is entry 0.
            final JSONObject graphEntry = mGraphData.optJSONObject(mGraphData.length() - selection.first - 1);
                        
        	// Verified entries get the badge layout, with the level computed from the bar's score.
        	// Unverified entries get the practice layout, which has no badge.
        	if(graphEntry.optBoolean("verified")) {
                dialog.setContentView(R.layout.dialog_graph_entry);
                                
                //load badge into image view
                ImageView img = (ImageView)dialog.findViewById(R.id.dialog_graph_entry_level_image);
                // The level is recomputed from the plotted score, the session gender and the
                // skill's thresholds. MyBarRenderer uses the same rule for the bar color, so the
                // badge matches the bar.
                int level = Common.levelForScoreInSkill(selection.second.getY(selection.first).intValue(), mSkill, Session.getInstance(this).gender);
                img.setImageDrawable(getResources().getDrawable(Common.badgeForLevel(level)));
                
                //load badge number
                TextView text = (TextView)dialog.findViewById(R.id.dialog_graph_entry_level_label);
                text.setText(Integer.toString(level));
                text.setTextColor(Common.colorForBadgeTextForLevel(level));
        	} else {
                dialog.setContentView(R.layout.dialog_graph_entry_practice);
        	}
            
            //load score
            TextView text = (TextView)dialog.findViewById(R.id.dialog_graph_entry_score);
            // The score and date views are looked up after either layout is set, so both dialog
            // layouts must contain them.
            text.setText("Score: " + selection.second.getY(selection.first).intValue());
                       
            //load date
            TextView dateView = (TextView)dialog.findViewById(R.id.dialog_graph_entry_date);
                                
            // created_at is parsed as an ISO-8601 timestamp whose trailing Z is matched literally,
            // and setting UTC on the parser makes it read as UTC. The output formatter uses the
            // device's default time zone, so an early-morning UTC time can show as the previous
            // day west of UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM/dd/yyyy");
            
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            // A parse failure is only logged; the dialog still opens and the date view keeps its
            // layout text.
            try {

                Date parsedDate = dateFormat.parse(graphEntry.optString("created_at"));
                dateView.setText(dateFormat2.format(parsedDate));                

            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            //done loading, show!
            dialog.show();
		}
		// Runs whether or not a bar was found.
		plot.redraw();
		
	}
    /**
     * Custom bar formatter that allows for colorizing the bars
     */
    class MyBarFormatter extends BarFormatter {
        /**
         * Fill and border colors are passed separately, though every instance created in this
         * class uses one color for both.
         */
        public MyBarFormatter(int fillColor, int borderColor) {
            super(fillColor, borderColor);
        }

        /**
         * Both overrides point the plot at MyBarRenderer, so any series added with a
         * MyBarFormatter is drawn by it and gets per-bar colors.
         */
        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MyBarRenderer.class;
        }

        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MyBarRenderer(plot);
        }
    }

    /**
     * Custom bar renderer which picks the formatter of each bar from its level.
     */
    class MyBarRenderer extends BarRenderer<com.androidplot.xy.BarFormatter> {

        /**
         * Created by MyBarFormatter.getRendererInstance for the plot. updateChart fetches it by
         * class to set the bar width.
         */
        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }

        /**
         * Implementing this method allows us to inject our own logic for selecting
         * the formatter used to draw each bar.
         */
        @Override
        public com.androidplot.xy.BarFormatter getFormatter(int index, XYSeries series) {
        	
        	// The level is computed first; the verified check below can override it.
        	int level = Common.levelForScoreInSkill(series.getY(index).intValue(), mSkill, Session.getInstance(IndividualSkillEntryActivity.this).gender);
        	
        	try {
				// Unverified entries are drawn in the level 0 color whatever their score, using
				// the same reversed index as onPlotClicked. If the entry or its verified key is
				// missing, getJSONObject or getBoolean throws, the exception is only logged, and
				// the bar falls back to its level color.
				if(mGraphData.getJSONObject(mGraphData.length() - index - 1).getBoolean("verified") == false) {
					return formatLevel0;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        	
        	// Levels 0 to 10 map to their own formatter. Any other value, such as 11 or -1, falls
        	// through to formatLevel0.
        	return level == 0 ? formatLevel0 : 
        		   level == 1 ? formatLevel1 :
        		   level == 2 ? formatLevel2 : 
        		   level == 3 ? formatLevel3 : 
        		   level == 4 ? formatLevel4 : 
        		   level == 5 ? formatLevel5 : 
        		   level == 6 ? formatLevel6 : 
        		   level == 7 ? formatLevel7 : 
        		   level == 8 ? formatLevel8 : 
        		   level == 9 ? formatLevel9 : 
        		   level == 10 ? formatLevel10 : formatLevel0;
        }
    }

    /**
     * Drag state for onTouch. ACTION_DOWN sets mode to ONE_FINGER_DRAG, and that value gates the
     * move handling.
     */
    int mode = NONE;

    static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;

    /**
     * Last pan distance in pixels and last zoom factor from the drag. The timer task started on
     * ACTION_UP keeps decaying both.
     */
    float lastScrolling;
    float lastZooming;
    /**
     * Position of the previous touch event. It is replaced on every move, so each delta is
     * measured from the last event only.
     */
    PointF firstFinger;
    /**
     * Current domain bounds. scroll shifts both by the same amount, and the plot's domain is set
     * from their x values.
     */
    private PointF maxXY;
    private PointF minXY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
    	Log.d("individualskill","on touch");
    	
        // Masking with ACTION_MASK strips the pointer index bits, so multi-touch events still
        // match the plain action constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        
        case MotionEvent.ACTION_DOWN:
        	Log.d("individualskill","case 1");
            firstFinger = new PointF(event.getX(), event.getY());
            mode = ONE_FINGER_DRAG;
            break;
        // On release, a one-shot Timer task runs at once on the timer's background thread. Each
        // pass shrinks the pan by 20 percent (40px, then 32, then 25.6) and moves the zoom 20
        // percent of the way back to 1, redrawing every time.
        case MotionEvent.ACTION_UP:
        	Log.d("individualskill","case 3");
        	Timer t = new Timer();
            t.schedule(new TimerTask() {

				@Override
				public void run() {
					while(Math.abs(lastScrolling) > 1|| Math.abs(lastZooming - 1) < 1.01) {
                        lastScrolling *= 0.8;
                        scroll(lastScrolling);
                        lastZooming += (1 - lastZooming) * .2;

                        plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.AUTO);
                        plot.redraw();

                    }
				}
            	
            }, 0);
            // falls through into the move handling
        case MotionEvent.ACTION_MOVE:
        	Log.d("individualskill","case 5");
            // Only runs after an ACTION_DOWN on this listener has set the mode and stored
            // firstFinger.
            if (mode == ONE_FINGER_DRAG) {
            	Log.d("individualskill","case 5.1");
                PointF oldFirstFinger = firstFinger;
                firstFinger = new PointF(event.getX(), event.getY());
                // Pan is the old x minus the new x, so dragging left by 30px gives +30 and moves
                // the visible range toward higher x.
                lastScrolling = oldFirstFinger.x - firstFinger.x;
                scroll(lastScrolling);


                // Vertical movement relative to the plot height becomes a factor around 1. A drop
                // of half the height gives 1.5, and a rise of half the height gives 1 / 1.5, about
                // 0.67, so equal drags up and down give reciprocal factors.
                lastZooming = (firstFinger.y - oldFirstFinger.y) / plot.getHeight();
                if (lastZooming < 0) {
                    lastZooming =  1 / (1 - lastZooming);
                } else {
                    lastZooming += 1;
                }

                // Applies the scrolled bounds in AUTO mode, then redraws.
                plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.AUTO);
                plot.redraw();

            }
            break;
        default:
            break;
        }
        
        return true;
    }

    /**
     * Converts a pixel distance into domain units using the current span per pixel and shifts both
     * bounds, so the span stays the same. Example: a span of 20 on a 400px plot is 0.05 per pixel,
     * so a 40px pan moves both bounds by 2.
     */
    private void scroll(float pan) {

        float domainSpan = maxXY.x - minXY.x;

        float step = domainSpan / plot.getWidth();
        float offset = pan * step;
        minXY.x += offset;
        maxXY.x += offset;
    }

    /**
     * Euclidean distance between the first two pointers of the event, so the event must carry at
     * least two pointers.
     */
    @SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Asks the "graphs" endpoint for this skill's data with a limit of 20. The handler runs later,
     * and every success replaces the stored levels and data and then refreshes the screen.
     */
    public void getGraph(){
        RequestParams params = new RequestParams();

    	params.add("skill_id",Integer.toString(mSkill.skillId));
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Both branches ask for 20 entries, so the connection type does not change the result
        // size. A device without wifi has no wifi network info.
        if (wifi != null && wifi.isConnected()) {
	    	params.add("limit",Integer.toString(20));
        } else {
        	params.add("limit",Integer.toString(20));

        }
    	ISHttpClient.get("graphs",params, new JsonHttpResponseHandler() {
    		
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {                      	
            	// Missing fields default to 0, and a missing data array to an empty one.
            	mHighLevel = response.optInt("high_level", 0);
            	mHighScore = response.optInt("high_score", 0);
            	mNextLevel = response.optInt("next_level", 0);
            	mNextLevelScore = response.optInt("next_level_score", 0);
            	// A missing data array becomes an empty one, so updateChart still builds an empty
            	// series rather than reading null.
            	mGraphData = response.optJSONArray("data");
            	if (mGraphData == null) {
            		mGraphData = new JSONArray();
            	}
            	
            	// Refreshes the labels first, then the chart.
            	updateLevels();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                // On failure the previous levels and data stay as they were; only a toast is
                // shown.
                Log.d("individualskill","failed to get graphs");
                
                Toast.makeText(getApplicationContext(), "failed to get scores", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Has three outcomes. A locked skill shows a toast, and empty input shows a toast. Otherwise
     * the score goes either to the local verification popup for a player with no team ids (request
     * code 2) or to the server (request code 1). Both submit paths clear the input before any
     * result is known.
     */
    public void submitPressed() {
    	
        Session session = Session.getInstance(this);

        if(session.currentSubscription == -1 && mSkill.paidOnly) {
            Toast.makeText(this, "You need a subscription to submit a score", Toast.LENGTH_LONG).show();
        } else {
    	
	    	//make sure a score was actually entered before submitting
	    	if(mScoreEditText.getText().length() == 0) {
	    		Toast.makeText(this, "Please input a score and submit again", Toast.LENGTH_SHORT).show();
	    	} else if(Session.getInstance(this).teamIds.length == 0) {
	            // This path sends nothing to the server. The popup receives the raw score and the
	            // next level and reports back through onActivityResult with request code 2.
	            String tempNumber = mScoreEditText.getText().toString();
	            mScoreEditText.setText("");
	
	            // display a popup and ask player to verify it (this player is probably not on a team)
	            Intent intent = new Intent(this, ScoreVerificationPopupActivity.class);
	            intent.putExtra("SCORE_VALUE", Integer.parseInt(tempNumber));
	            intent.putExtra("SKILL", mSkill);
	            intent.putExtra("NEXT_LEVEL", mNextLevel);
	            startActivityForResult(intent, 2);
	    	} else {
	    		// Swaps the input row for the spinner until the post finishes; both callbacks swap
	    		// it back.
	    		showProgressIndicator(true);
	            String tempNumber = mScoreEditText.getText().toString();
	            mScoreEditText.setText("");
                RequestParams params = new RequestParams();
                // The session supplies the CSRF token and the player id; the score text is posted
                // exactly as entered.
                params.add("authenticity_token", session.csrfToken);
                params.add("score[player_id]", Integer.toString(session.accountId));
                params.add("score[skill_id]", Integer.toString(mSkill.skillId));
                params.add("score[score]", tempNumber);
                ISHttpClient.post("scores",params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	                Analytics.track("A-postScore", new Props("category", "scores", "label", "Player"));               	
    	                showProgressIndicator(false);
    					// Reloads the chart so the new score appears. The popup then gets the
    					// server's JSON response and returns through request code 1.
    					getGraph();
    	                
    	                Intent intent = new Intent(IndividualSkillEntryActivity.this, ScoreVerificationPopupActivity.class);
    	    			intent.putExtra("SCORE_JSON", response.toString());
    	    			intent.putExtra("SKILL", mSkill);
    	    			
    	    			startActivityForResult(intent,1);
                       
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                      	showProgressIndicator(false);
                	    // Only a body containing "is too large" gets a specific message, read from
                	    // errors.score[0]. If that path is missing, the fixed too-high message is
                	    // shown instead.
                	    if (response != null && response.toString().contains("is too large")) {
                	    	try {
                	    		Toast.makeText(IndividualSkillEntryActivity.this, response.getJSONObject("errors").getJSONArray("score").getString(0), Toast.LENGTH_LONG).show();
                            } catch (JSONException jError) {
                            	Toast.makeText(IndividualSkillEntryActivity.this,"Score entered is too high, please try again", Toast.LENGTH_LONG).show();
                            }
                	    } else {
                        	Toast.makeText(IndividualSkillEntryActivity.this,"Failed to submit score, please try again.", Toast.LENGTH_LONG).show();

                	    }
                    }
                });
            }
        }
	}
    
    /**
     * Request code 1 follows a server post: RESULT_OK means the score was sent for coach approval,
     * and RESULT_CANCELED means it was kept as practice. Request code 2 follows the no-team popup
     * and acts only on RESULT_OK. Any other combination shows nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("individualskill","finished verify popup with result " + resultCode + " and request " + requestCode);
    	
    	if(requestCode == 1) {
	        if(resultCode == RESULT_OK) {
	            new AlertDialog.Builder(this)
	                    .setTitle("Score Sent!")
	                    .setMessage("Now it's waiting to be approved by your coach." )
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            }).show();
	        } else if(resultCode == RESULT_CANCELED) {
		        new AlertDialog.Builder(this)
	            .setTitle("Score Saved!")
	            .setMessage("We saved that score as Practice. Keep trying to beat your high score!" )
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            }).show();
	        }
    	}
        if(requestCode == 2 && resultCode == RESULT_OK) {
        	Log.d("individualscore", "result ok for no coach verify popup");
        	// refresh the graph data since we have successfully saved it.
        	getGraph();
        	// The level dialog depends on the HIGH_SCORE extra. Without it the graph is still
        	// refreshed, but no dialog appears.
        	if(data.hasExtra("HIGH_SCORE")) {
        		if(data.getBooleanExtra("HIGH_SCORE", false) == true) {
        			new AlertDialog.Builder(this)
    	            .setTitle("Level Raised!")
    	            .setMessage("You raised your level! Way to go!" )
    	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	
    	                public void onClick(DialogInterface dialog, int which) {
    	                }
    	            }).show();
        		} else {
	        		new AlertDialog.Builder(this)
		            .setTitle("Score Saved!")
		            .setMessage("Keep up the good work and you'll raise your level soon!" )
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		
		                public void onClick(DialogInterface dialog, int which) {
		                }
		            }).show();
	        	}
        	}
        }
    }
    
    

    /**
     * Rebuilds the single bar series from mGraphData in reverse order, so entry 0 becomes the last
     * bar; with 3 entries, entries 0, 1 and 2 become bars 2, 1 and 0.
     */
    public void updateChart() {
    	// Removes the previous series so that repeated refreshes do not stack series.
    	plot.clear();
        Number yVals[] = new Number[mGraphData.length()];
        for(int i = 0; i < mGraphData.length();i++) {
        	try {
				// optInt gives 0 for a missing score. If an element is not an object, the
				// exception is logged and that slot stays null, which onPlotClicked skips.
				yVals[mGraphData.length() - i - 1] = mGraphData.getJSONObject(i).optInt("score");   
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // Y_VALS_ONLY makes each bar's x its array index, from 0 to n - 1.
        series1 = new SimpleXYSeries(Arrays.asList(yVals), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,"");
        // formatLevel0 is only the series formatter; its renderer picks a color for each bar
        // separately.
        plot.addSeries(series1, formatLevel0);
        Session session = Session.getInstance(this);

        // The range is fixed from 0 to the last entry in the skill's level thresholds for the
        // session's gender.
        if(session.gender.equalsIgnoreCase("male")) {
            plot.setRangeBoundaries(0, mSkill.levelsMale[mSkill.levelsMale.length - 1], BoundaryMode.FIXED);
        } else {
            plot.setRangeBoundaries(0, mSkill.levelsFemale[mSkill.levelsFemale.length-1], BoundaryMode.FIXED);
        }
        // A domain from -1 to n leaves one empty slot on each side; 20 bars at x 0 to 19 get a
        // domain from -1 to 20.
        plot.setDomainBoundaries(-1, yVals.length, BoundaryMode.FIXED);

        // set the bar width:
        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarWidth(18);

        // Redraws once the series, boundaries and bar width are all in place.
        plot.redraw();
    }

    /**
     * Shows the current and next level badges and scores from the fields that getGraph filled,
     * then rebuilds the chart. It must run after mGraphData is set.
     */
    public void updateLevels() {
    	mHighScoreLabel.setText(Integer.toString(mHighScore));
        mNextScoreLabel.setText(Integer.toString(mNextLevelScore));
        
        // The badge drawable and the text color both come from the level through Common, so image
        // and number stay consistent.
        mNextBadgeImage.setImageDrawable(getResources().getDrawable(Common.badgeForLevel(mNextLevel)));
        mBadgeImage.setImageDrawable(getResources().getDrawable(Common.badgeForLevel(mHighLevel)));

        mNextBadgeText.setText(Integer.toString(mNextLevel));
        mBadgeText.setText(Integer.toString(mHighLevel));

        mBadgeText.setTextColor(Common.colorForBadgeTextForLevel(mHighLevel));
        mNextBadgeText.setTextColor(Common.colorForBadgeTextForLevel(mNextLevel));
        
        updateChart();
    }
    
	/**
	 * Timer mode sets VIDEO_IS_TIMER and passes an empty URL, unlike showSkillVideo, which passes
	 * the skill's own video URL.
	 */
	public void showTimerVideo() {
        Analytics.track("A-timerVideoStarted", new Props("category", "timer", "label", "Player"));
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		intent.putExtra("VIDEO_IS_TIMER", true);
		intent.putExtra("VIDEO_URL", "");
		intent.putExtra("SKILL_TITLE", mSkill.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(intent);
	}
	
    public void showSkillVideo() {
        Analytics.track("A-guideVideoStartedFromSkillView", new Props("category", "videos", "label", "Player", "value", mSkill.skillId));
    	Intent intent = new Intent(this, VideoPlayerActivity.class);
    	intent.putExtra("VIDEO_IS_TIMER", false);
    	intent.putExtra("VIDEO_URL", mSkill.videoUrl);
    	intent.putExtra("SKILL_TITLE", mSkill.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(intent);
	}
    
    /**
     * Adds the training videos fragment over the parent view and puts it on the back stack, so the
     * home button in onOptionsItemSelected pops it. The current high level goes to the fragment.
     */
    public void showTrainingVideos() {
    	FragmentManager fm = getFragmentManager();
    	fm.beginTransaction().add(R.id.individual_skill_parent_view, ChallengeVideosFragment.newInstance(mSkill, mHighLevel), "challengeVideos").addToBackStack("test").commit();
    }


    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
    	    	// With a fragment on the back stack, home pops it and restores the title. That
    	    	// case has no return of its own, so it continues into default and returns the
    	    	// superclass result. With an empty stack the activity finishes with
    	    	// RESULT_CANCELED.
    	    	if(getFragmentManager().getBackStackEntryCount() >= 1) {
    	    		getFragmentManager().popBackStack();
    	    		getActionBar().setTitle(mSkill.name);
    	    	} else {
    	    			setResult(RESULT_CANCELED);
    	                finish();
    	                return true; 
    	        }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Swaps the flipper between the progress bar and the input row by looking up each child's
     * index, so the order of the children in the layout does not matter.
     */
    public void showProgressIndicator(boolean show) {
		if(show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mInputParent));
		}
    }

    
    /**
     * Both bus handlers apply the same check as onCreate, so the overlay follows subscription
     * changes while the screen is resumed.
     */
    @Subscribe
    public void onTeamUpdatedEvent(TeamUpdatedEvent event){
        Session session = Session.getInstance(this);

        if(session.currentSubscription == -1 && mSkill.paidOnly) {
            mNoSubscriptionView.setVisibility(View.VISIBLE);
        } else {
            mNoSubscriptionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the same check after a team change, reading the session as it stands when the event
     * arrives.
     */
    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event){
        Session session = Session.getInstance(this);

        if(session.currentSubscription == -1 && mSkill.paidOnly) {
            mNoSubscriptionView.setVisibility(View.VISIBLE);
        } else {
            mNoSubscriptionView.setVisibility(View.INVISIBLE);
        }
    }
}
