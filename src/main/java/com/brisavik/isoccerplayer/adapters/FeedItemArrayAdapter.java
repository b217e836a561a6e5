/*
 * Shows each FeedItem of a feed list as a row and turns the row's like and comment buttons into
 * server calls or host callbacks. getView inflates a row once, keeps its child views in a
 * FeedItemCellViewHolder stored as the row's tag, and attaches click listeners that read the
 * current item from each button's tag, so a recycled row acts on whatever item it last showed. A
 * like tap swaps the row's ViewFlipper to a progress bar, posts or deletes a like through
 * ISHttpClient, then flips back and, on success, passes the item id to the optional callback set
 * through setCallback. The adapter never changes an item's userLiked or likesCount itself, so a
 * row's like state changes only when it is bound again with new data.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.github.kevinsawicki.timeago.TimeAgo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.FeedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONObject;

public class FeedItemArrayAdapter extends ArrayAdapter<FeedItem> {
    // region Public Members
    public interface FeedItemArrayAdapterCallback {
        /**
         * Called only after the server accepted a like or an unlike, with the id of the item
         * tapped; a failed request shows a toast and does not call it.
         */
        public void likePressed(long feedItemId);
        /**
         * Called from both the comments-count button and the comment button, with the item the row
         * showed when tapped.
         */
        public void commentPressed(FeedItem feedItem);
    }
    // endregion

    // region Private Members
    private FeedItemArrayAdapterCallback callback;
    /**
     * Inflated for every new row in getView; each id looked up below must exist in this layout.
     */
    int LAYOUT_RESOURCE_ID = R.layout.feed_item_view;
    /**
     * The library's shared singleton, which needs a configuration set up before the first
     * displayImage call.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Avatar options: ic_pp while loading, memory caching, EXIF rotation honoured and corners
     * rounded with a radius of 5 pixels.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_pp)
            .cacheInMemory(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(5))
            .build();

    /**
     * Story image options: an upload placeholder while loading, the bitmap stretched to fill the
     * view exactly, and a 450 ms fade-in.
     */
    DisplayImageOptions optionsStoryImage = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_uploading_placeholder)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .displayer(new FadeInBitmapDisplayer(450))
            .build();
    // endregion

    public FeedItemArrayAdapter(Context context) {
        // The adapter starts empty; rows appear once items are added through addAll.
        super(context, R.layout.feed_item_view);
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Appends after the existing items rather than replacing them, so reloading the feed needs a
     * clear() first; ArrayAdapter redraws the list after the add unless notifyOnChange was turned
     * off.
     */
    public void addAll(List<FeedItem> collection) {
        super.addAll(collection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before binding; position must be within the adapter's item count.
        final FeedItem feedItem = getItem(position);

        // Only a brand-new row is inflated, has its children looked up and gets listeners; a
        // recycled row skips all of that and reuses the holder from its tag.
        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the row itself; passing parent still
            // gives the row correct layout params.
            convertView = layoutInflater.inflate(LAYOUT_RESOURCE_ID, parent, false);

            final FeedItemCellViewHolder holder = new FeedItemCellViewHolder();
            holder.playerImage = (ImageView)convertView.findViewById(R.id.feed_item_player_image);
            holder.playerName = (TextView)convertView.findViewById(R.id.feed_item_player_name);
            holder.storyText = (TextView)convertView.findViewById(R.id.feed_item_story_text);
            holder.timeText = (TextView)convertView.findViewById(R.id.feed_item_time_ago);
            holder.storyImage = (ImageView)convertView.findViewById(R.id.feed_item_story_image);
            holder.likesButton = (Button)convertView.findViewById(R.id.feed_item_likes_button);
            holder.commentsButton = (Button)convertView.findViewById(R.id.feed_item_comments_button);
            holder.pointsLabel = (TextView)convertView.findViewById(R.id.feed_item_points_label);
            holder.categoryImage = (ImageView)convertView.findViewById(R.id.feed_item_category_icon);
            holder.likeButton = (Button)convertView.findViewById(R.id.feed_item_like_button);
            holder.commentButton = (Button)convertView.findViewById(R.id.feed_item_comment_button);
            holder.viewFlipper = (ViewFlipper)convertView.findViewById(R.id.feed_item_like_flipper);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.feed_item_like_progress);
            holder.likeCommentButtons = (RelativeLayout)convertView.findViewById(R.id.feed_item_like_comment_buttons);

            // Listeners capture the holder, not feedItem, because the row is reused for other
            // positions; they read the item from the button's tag, which is reset on every bind in
            // both branches below.
            holder.commentsButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    final FeedItem clickedItem = (FeedItem)holder.commentsButton.getTag();

                    if (FeedItemArrayAdapter.this.callback != null) {
                        FeedItemArrayAdapter.this.callback.commentPressed(clickedItem);
                    }
                }
            });

            // Behaves exactly like the comments-count button: both report the row's current item.
            holder.commentButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    final FeedItem clickedItem = (FeedItem)holder.commentButton.getTag();

                    if (FeedItemArrayAdapter.this.callback != null) {
                        FeedItemArrayAdapter.this.callback.commentPressed(clickedItem);
                    }
                }
            });

            holder.likeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The progress bar replaces the like and comment buttons so they cannot be
                    // tapped again while the request is pending; each success and failure handler
                    // flips back.
                    holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.progressBar));
                    final FeedItem clickedItem = (FeedItem)holder.likeButton.getTag();

                    // Both the DELETE and the POST carry the session's CSRF token as
                    // authenticity_token.
                    Session session = Session.getInstance(FeedItemArrayAdapter.this.getContext().getApplicationContext());
                    final RequestParams params = new RequestParams();
                    params.add("authenticity_token", session.csrfToken);

                    // The request is picked from userLiked at tap time: a liked item 42 sends
                    // DELETE likes/42, an unliked one sends POST likes with the fields below.
                    if (clickedItem.userLiked) {
                        ISHttpClient.delete(FeedItemArrayAdapter.this.getContext(), "likes/" + clickedItem.feedItemId, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject likeData) {
                                // Restores the buttons before the toast and the callback, so the
                                // row is usable even if the host does nothing.
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                Toast.makeText(FeedItemArrayAdapter.this.getContext().getApplicationContext(), "story unliked", Toast.LENGTH_SHORT).show();
                                if (FeedItemArrayAdapter.this.callback != null) {
                                    FeedItemArrayAdapter.this.callback.likePressed(clickedItem.feedItemId);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                                // The row is restored, but the callback is not called, so the host
                                // keeps its current data.
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                Toast.makeText(FeedItemArrayAdapter.this.getContext().getApplicationContext(), "unlike failed", Toast.LENGTH_SHORT).show();
                                System.out.println(String.valueOf(error));
                            }

                            // an error body that is not JSON, such as an error page, is handled as one without a body
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }
                        });
                    } else {
                        // The like is described as a User (the session's account) liking an
                        // Activity (this feed item), each field nested under like[...].
                        params.add("like[sourceable_id]", Long.toString(clickedItem.feedItemId));
                        params.add("like[creatable_id]", Integer.toString(session.accountId));
                        params.add("like[sourceable_type]", "Activity");
                        params.add("like[creatable_type]", "User");

                        ISHttpClient.post("likes", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                Toast.makeText(FeedItemArrayAdapter.this.getContext().getApplicationContext(), "story liked", Toast.LENGTH_SHORT).show();
                                if (FeedItemArrayAdapter.this.callback != null) {
                                    FeedItemArrayAdapter.this.callback.likePressed(clickedItem.feedItemId);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                                // Same restore as on success; only the toast text differs and the
                                // callback is skipped.
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                Toast.makeText(FeedItemArrayAdapter.this.getContext().getApplicationContext(), "like failed", Toast.LENGTH_SHORT).show();

                            }

                            // an error body that is not JSON, such as an error page, is handled as one without a body
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }
                        });
                    }

                }

            });

            // A new row gets its first item here; a recycled row gets its tags reset in the else
            // branch instead.
            holder.likeButton.setTag(getItem(position));
            holder.likesButton.setTag(getItem(position));
            holder.commentButton.setTag(getItem(position));
            holder.commentsButton.setTag(getItem(position));

            // Storing the holder as the row's tag is what lets a recycled row find its child views
            // without new lookups.
            convertView.setTag(holder);
        } else {
            ((FeedItemCellViewHolder)convertView.getTag()).likeButton.setTag(getItem(position));
            ((FeedItemCellViewHolder)convertView.getTag()).commentButton.setTag(getItem(position));
            ((FeedItemCellViewHolder)convertView.getTag()).likesButton.setTag(getItem(position));
            ((FeedItemCellViewHolder)convertView.getTag()).commentsButton.setTag(getItem(position));
        }

        // Both branches meet here: from now on every field is rebound, so nothing from the row's
        // previous item stays visible.
        final FeedItemCellViewHolder holder = (FeedItemCellViewHolder)convertView.getTag();

        holder.playerName.setText(feedItem.userName);
        holder.storyText.setText(feedItem.description);
        // Zero points hides the label; any other value is shown with a plus sign, e.g. 15 becomes
        // "+15".
        if (feedItem.points == 0) {
            holder.pointsLabel.setVisibility(View.GONE);
        } else {
            holder.pointsLabel.setText("+" + feedItem.points);
            holder.pointsLabel.setVisibility(View.VISIBLE);
        }
        // Counts come straight from the item and are not changed by the like handlers.
        holder.likesButton.setText(Integer.toString(feedItem.likesCount));
        holder.commentsButton.setText(Integer.toString(feedItem.commentsCount));

        // like button design
        if (feedItem.userLiked) {
            // Each branch sets both the icon and the text, so a recycled row never keeps the
            // previous item's liked look.
            holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_done_icon, 0, 0, 0);
            holder.likeButton.setText("Liked");
        }
        else {
            holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_icon, 0, 0, 0);
            holder.likeButton.setText("Like");
        }

        // The default validator accepts http, https and ftp URLs and rejects null, so a missing
        // image takes the else branch.
        UrlValidator urlValidator = new UrlValidator();

        if (urlValidator.isValid(feedItem.storyImage)) {
            // Loads asynchronously; the placeholder shows until the bitmap arrives.
            imageLoader.displayImage(feedItem.storyImage, holder.storyImage, optionsStoryImage);
        } else {
            System.out.println("bad url");
            // Cancelling first stops a pending load for the row's previous item from landing in
            // this recycled view after it is cleared.
            imageLoader.cancelDisplayTask(holder.storyImage);
            holder.storyImage.setImageDrawable(null);
        }
        if (urlValidator.isValid(feedItem.userImage)) {
            imageLoader.displayImage(feedItem.userImage, holder.playerImage, options);
        } else {
            System.out.println("bad url");
            imageLoader.cancelDisplayTask(holder.playerImage);
            // Unlike the story image, which is left empty, an avatar falls back to the ic_pp
            // placeholder.
            holder.playerImage.setImageResource(R.drawable.ic_pp);
        }


        // The trailing Z is matched as a literal letter, so the zone set on the next line is what
        // makes the time UTC; without it the time would be read as device local time.
        SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        createdFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = createdFormatter.parse(feedItem.createdAt);
            TimeAgo time = new TimeAgo();
            // TimeAgo gives a phrase relative to now, and every " ago" in it is removed, so a
            // phrase of the form "x ago" shows as "x".
            holder.timeText.setText(time.timeAgo(date).replace(" ago", ""));
        } catch (ParseException e) {
            // On a parse failure timeText is cleared, so a recycled row shows no other item's time.
            holder.timeText.setText("");
            e.printStackTrace();
        }

        // category images
        if (feedItem.category == null) {
            // A null category clears the icon here, which also keeps the equalsIgnoreCase calls
            // below from running on null.
            holder.categoryImage.setImageDrawable(null);
        } else if (feedItem.category.equalsIgnoreCase("player_joined_team")){
            // Matching ignores case and the first matching branch wins; several categories share
            // an icon, such as the two level-up kinds below.
            holder.categoryImage.setImageResource(R.drawable.joined_team_icon_feed);
        } else if (feedItem.category.equalsIgnoreCase("verified_overall_level")) {
            holder.categoryImage.setImageResource(R.drawable.level_up_icon_feed);
        } else if (feedItem.category.equalsIgnoreCase("verified_skill_level")) {
            holder.categoryImage.setImageResource(R.drawable.level_up_icon_feed);
        } else if (feedItem.category.equalsIgnoreCase("new_badge")) {
            holder.categoryImage.setImageResource(R.drawable.icon_ball_badge);
        } else if (feedItem.category.equalsIgnoreCase("joined")) {
            holder.categoryImage.setImageResource(R.drawable.icon_join_isoccer);
        } else if (feedItem.category.equalsIgnoreCase("complete_profile")) {
            holder.categoryImage.setImageResource(R.drawable.update_profile_icon_feed);
        } else if (feedItem.category.equalsIgnoreCase("login")) {
            holder.categoryImage.setImageResource(R.drawable.icon_login);
        } else if (feedItem.category.equalsIgnoreCase("logged_score")) {
            holder.categoryImage.setImageResource(R.drawable.entered_score_icon_feed);
        } else if (feedItem.category.equalsIgnoreCase("isoccer_work")){
            holder.categoryImage.setImageResource(R.drawable.did_isoccerwork_icon_feed);
        }else if (feedItem.category.equalsIgnoreCase("log_activity")){
            // Content-style categories such as this one deliberately show no icon, the same as an
            // unknown category.
            holder.categoryImage.setImageDrawable(null);
        }else if (feedItem.category.equalsIgnoreCase("coach_entered_scores")){
            holder.categoryImage.setImageResource(R.drawable.entered_score_icon_feed);
        }else if (feedItem.category.equalsIgnoreCase("player_content")){
            holder.categoryImage.setImageDrawable(null);
        }else if (feedItem.category.equalsIgnoreCase("coach_content")){
            holder.categoryImage.setImageDrawable(null);
        }else if (feedItem.category.equalsIgnoreCase("parent_content")){
            holder.categoryImage.setImageDrawable(null);
        }else if (feedItem.category.equalsIgnoreCase("coach_badge")){
            holder.categoryImage.setImageResource(R.drawable.coach_badge_icon_feed);
        }else if (feedItem.category.equalsIgnoreCase("feed_content")){
            holder.categoryImage.setImageDrawable(null);
        }else if ( feedItem.category.equalsIgnoreCase("practice")
                || feedItem.category.equalsIgnoreCase("attend_practice")
                || feedItem.category.equalsIgnoreCase("watch_game")
                || feedItem.category.equalsIgnoreCase("play_game")
                || feedItem.category.equalsIgnoreCase("isoccer_challenge")
                || feedItem.category.equalsIgnoreCase("daily_challenge")) {
            // All six check-in categories share one icon.
            holder.categoryImage.setImageResource(R.drawable.checkin_icon_feed);
        } else {
            // Any category not listed clears the icon, so a recycled row never shows a stale one.
            holder.categoryImage.setImageDrawable(null);
        }

        return convertView;
    }

    // region Public Members
    public void setCallback(FeedItemArrayAdapterCallback callback) {
        // May be null or replaced at any time; the listeners read it at tap time and skip the call
        // when it is null.
        this.callback = callback;
    }
    // endregion

    // region FeedItemCellViewHolder
    private static class FeedItemCellViewHolder {
        /**
         * Filled once per inflated row in getView and then reused for every item that row shows.
         */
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
        /**
         * Switches between progressBar and likeCommentButtons, which must both be direct children
         * of this flipper because they are found with indexOfChild.
         */
        ViewFlipper viewFlipper;
        ProgressBar progressBar;
        RelativeLayout likeCommentButtons;
    }
    // endregion
}
