/*
 * Drives a list whose first row shows a feed item and whose later rows show that item's comments,
 * taken from a JSON array. setFeedItem and setCommentsArray supply the data, and the feed item
 * must be set before the list draws row 0. getView reuses one feed_item_view layout for both kinds
 * of row through a cached view holder. It hides the like flipper and count buttons, then fills
 * either the feed-item fields or the comment fields. Images load asynchronously through the shared
 * ImageLoader, and times are parsed as UTC and shown without their " ago" suffix.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.kevinsawicki.timeago.TimeAgo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.FeedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsArrayAdapter extends BaseAdapter {
    private JSONArray mCommentsArray;
    private LayoutInflater mInflater;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private FeedItem mFeedItem;

    /**
     * Avatar options: the ic_pp icon while loading, memory caching, EXIF orientation applied, and
     * corners rounded with radius 5.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_pp)
            .cacheInMemory(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(5))
            .build();

    /**
     * Story image options: an upload placeholder while loading, stretched to exactly fill the
     * view, and faded in over 450 ms.
     */
    DisplayImageOptions optionsStoryImage = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_uploading_placeholder)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .displayer(new FadeInBitmapDisplayer(450))
            .build();

    public CommentsArrayAdapter(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Row 0 reads fields of this item with no null check, so it must be set before comments are
     * shown.
     */
    public void setFeedItem(FeedItem feedItem) {
        mFeedItem = feedItem;
    }

    /**
     * Setting the array redraws the list. Null empties it, because getCount then returns 0.
     */
    public void setCommentsArray(JSONArray commentsArray) {
        mCommentsArray = commentsArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row is added for the feed item at position 0, so 3 comments give 4 rows. A
        // null array gives zero rows, so the feed item never shows on its own.
        return mCommentsArray != null ? mCommentsArray.length()+1 : 0;
    }

    @Override
    public JSONObject getItem(int i) {
        JSONObject tempComment = null;

        try {
            tempComment = (JSONObject)mCommentsArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tempComment;
    }

    @Override
    public long getItemId(int i) {
        // Ids start at 1, so row 0 gets id 1 and row 3 gets id 4.
        return i+1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        FeedItemCellViewHolder holder;

        // View lookups run once per inflated row. Recycled rows get the same holder back from the
        // view's tag.
        if (convertView == null) {
            holder = new FeedItemCellViewHolder();
            // Inflated with no parent, so layout params on the layout's root element are not
            // applied.
            convertView = mInflater.inflate(R.layout.feed_item_view, null);

            holder.playerImage = (ImageView) convertView.findViewById(R.id.feed_item_player_image);
            holder.playerName = (TextView) convertView.findViewById(R.id.feed_item_player_name);
            holder.storyText = (TextView) convertView.findViewById(R.id.feed_item_story_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.feed_item_time_ago);
            holder.storyImage = (ImageView) convertView.findViewById(R.id.feed_item_story_image);
            holder.likesButton = (Button) convertView.findViewById(R.id.feed_item_likes_button);
            holder.commentsButton = (Button) convertView.findViewById(R.id.feed_item_comments_button);
            holder.pointsLabel = (TextView) convertView.findViewById(R.id.feed_item_points_label);
            holder.categoryImage = (ImageView) convertView.findViewById(R.id.feed_item_category_icon);
            holder.likeButton = (Button) convertView.findViewById(R.id.feed_item_like_button);
            holder.commentButton = (Button) convertView.findViewById(R.id.feed_item_comment_button);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.feed_item_like_progress);
            holder.likeCommentButtons = (RelativeLayout)convertView.findViewById(R.id.feed_item_like_comment_buttons);
            holder.viewFlipper = (ViewFlipper)convertView.findViewById(R.id.feed_item_like_flipper);
            holder.countBar = (RelativeLayout)convertView.findViewById(R.id.feed_item_count_bar);

            convertView.setTag(holder);
        } else {
            holder = (FeedItemCellViewHolder)convertView.getTag();
        }

        // Every row hides these, whichever kind it shows. Views are recycled between the feed-item
        // row and comment rows, and neither kind displays them.
        holder.viewFlipper.setVisibility(View.GONE);
        holder.likesButton.setVisibility(View.INVISIBLE);
        holder.commentsButton.setVisibility(View.INVISIBLE);

        // These are rebuilt on every call. The formatter expects a timestamp with a literal T and
        // a trailing literal Z, read in UTC.
        final UrlValidator urlValidator = new UrlValidator();
        final SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        createdFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        final TimeAgo time = new TimeAgo();

        // Row 0 renders mFeedItem; any other row renders comment i-1.
        if (i == 0) {
            holder.storyText.setText(mFeedItem.description);
            holder.playerName.setText(mFeedItem.userName);

            // Zero points hides the label. Any other value is written with a leading plus, so -3
            // shows as "+-3".
            if (mFeedItem.points == 0) {
                holder.pointsLabel.setVisibility(View.GONE);
            } else {
                holder.pointsLabel.setText("+" + mFeedItem.points);
                holder.pointsLabel.setVisibility(View.VISIBLE);
            }

            // A URL that fails validation, including null, cancels any pending load on this
            // recycled view and clears it. Otherwise an image from an earlier row could land here.
            if (urlValidator.isValid(mFeedItem.storyImage)) {
                imageLoader.displayImage(mFeedItem.storyImage, holder.storyImage, optionsStoryImage);
            } else {
                imageLoader.cancelDisplayTask(holder.storyImage);
                holder.storyImage.setImageDrawable(null);
            }

            // The avatar falls back to ic_pp, the same icon shown while it loads.
            if (urlValidator.isValid(mFeedItem.userImage)) {
                imageLoader.displayImage(mFeedItem.userImage, holder.playerImage, options);
            } else {
                imageLoader.cancelDisplayTask(holder.playerImage);
                holder.playerImage.setImageResource(R.drawable.ic_pp);
            }

            try {
                // On a parse failure the time text is cleared.
                Date date = createdFormatter.parse(mFeedItem.createdAt);
                // The relative phrase loses its " ago", so "5 minutes ago" shows as "5 minutes".
                holder.timeText.setText(time.timeAgo(date).replace(" ago", ""));
            }
            catch (ParseException e) {
                holder.timeText.setText("");
                e.printStackTrace();
            }

            // The icon is picked by case-insensitive match. Null, unknown, the content categories
            // and log_activity all show no icon. Several categories share an icon: both verified
            // levels use level_up, logged_score and coach_entered_scores use entered_score, and
            // six check-in kinds use checkin.
            if (mFeedItem.category == null) {
                holder.categoryImage.setImageDrawable(null);
            } else if (mFeedItem.category.equalsIgnoreCase("player_joined_team")) {
                holder.categoryImage.setImageResource(R.drawable.joined_team_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("verified_overall_level")) {
                holder.categoryImage.setImageResource(R.drawable.level_up_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("verified_skill_level")) {
                holder.categoryImage.setImageResource(R.drawable.level_up_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("new_badge")) {
                holder.categoryImage.setImageResource(R.drawable.icon_ball_badge);
            } else if (mFeedItem.category.equalsIgnoreCase("joined")) {
                holder.categoryImage.setImageResource(R.drawable.icon_join_isoccer);
            } else if (mFeedItem.category.equalsIgnoreCase("complete_profile")) {
                holder.categoryImage.setImageResource(R.drawable.update_profile_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("login")) {
                holder.categoryImage.setImageResource(R.drawable.icon_login);
            } else if (mFeedItem.category.equalsIgnoreCase("logged_score")) {
                holder.categoryImage.setImageResource(R.drawable.entered_score_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("isoccer_work")) {
                holder.categoryImage.setImageResource(R.drawable.did_isoccerwork_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("log_activity")) {
                holder.categoryImage.setImageDrawable(null);
            } else if (mFeedItem.category.equalsIgnoreCase("coach_entered_scores")) {
                holder.categoryImage.setImageResource(R.drawable.entered_score_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("player_content")) {
                holder.categoryImage.setImageDrawable(null);
            } else if (mFeedItem.category.equalsIgnoreCase("coach_content")) {
                holder.categoryImage.setImageDrawable(null);
            } else if (mFeedItem.category.equalsIgnoreCase("parent_content")) {
                holder.categoryImage.setImageDrawable(null);
            } else if (mFeedItem.category.equalsIgnoreCase("coach_badge")) {
                holder.categoryImage.setImageResource(R.drawable.coach_badge_icon_feed);
            } else if (mFeedItem.category.equalsIgnoreCase("feed_content")) {
                holder.categoryImage.setImageDrawable(null);
            } else if (mFeedItem.category.equalsIgnoreCase("practice") || mFeedItem.category.equalsIgnoreCase("attend_practice") || mFeedItem.category.equalsIgnoreCase("watch_game") || mFeedItem.category.equalsIgnoreCase("play_game") || mFeedItem.category.equalsIgnoreCase("isoccer_challenge") || mFeedItem.category.equalsIgnoreCase("daily_challenge")) {
                holder.categoryImage.setImageResource(R.drawable.checkin_icon_feed);
            } else {
                holder.categoryImage.setImageDrawable(null);
            }

        } else {
            // Only JSONException is caught here. Even when it fires, the reset of the story image,
            // count bar, points and category below still runs.
            try {
                // Row 0 is the feed item itself, so comments start one row later
                JSONObject tempComment = mCommentsArray.getJSONObject(i-1);

                // A missing name or text throws and skips the rest of this block.
                holder.playerName.setText(tempComment.getString("creatable_name"));
                holder.storyText.setText(tempComment.getString("content"));

                // Photo URL sits at creatable_photo.picture.mob_feed_thumb.url; a missing key
                // leaves no URL and the default avatar.
                String userUrl = null;
                try {
                    userUrl = tempComment.getJSONObject("creatable_photo").getJSONObject("picture").getJSONObject("mob_feed_thumb").getString("url");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // userUrl stays null when any step of the nested lookup fails, and the validator
                // rejects null.
                if (urlValidator.isValid(userUrl)) {
                    imageLoader.displayImage(userUrl, holder.playerImage, options);
                } else {
                    imageLoader.cancelDisplayTask(holder.playerImage);
                    holder.playerImage.setImageResource(R.drawable.ic_pp);
                }

                try {
                    // A missing created_at throws JSONException to the outer catch, not to this
                    // ParseException handler, so the time text is then left unchanged.
                    Date date = createdFormatter.parse(tempComment.getString("created_at"));
                    holder.timeText.setText(time.timeAgo(date).replace(" ago", ""));
                }
                catch (ParseException e) {
                    holder.timeText.setText("");
                    e.printStackTrace();
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Comments have no story image, count bar, points or category icon; the count bar is
            // never shown again here for rows later reused as row 0.
            imageLoader.cancelDisplayTask(holder.storyImage);
            holder.storyImage.setImageDrawable(null);
            holder.countBar.setVisibility(View.GONE);
            holder.pointsLabel.setVisibility(View.GONE);
            holder.categoryImage.setImageDrawable(null);
        }

        return convertView;
    }




    /**
     * Holds the child views of one feed_item_view row. It is stored as the row's tag so recycled
     * rows skip findViewById.
     */
    private static class FeedItemCellViewHolder {
        ImageView playerImage;
        TextView playerName;
        TextView storyText;
        TextView timeText;
        ImageView storyImage;
        Button likesButton;
        Button commentsButton;
        TextView pointsLabel;
        ImageView categoryImage;
        Button likeButton;
        Button commentButton;
        ProgressBar progressBar;
        RelativeLayout likeCommentButtons;
        ViewFlipper viewFlipper;
        RelativeLayout countBar;
    }
}
