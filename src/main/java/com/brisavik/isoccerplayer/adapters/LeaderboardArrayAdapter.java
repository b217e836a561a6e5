/*
 * Lists leaderboard entries as rows showing a rank, player name, points and avatar. The rank comes
 * from the row's position rather than from the data, so the adapter's item order is the ranking.
 * Rows are recycled through a LeaderboardCellViewHolder kept in the row's tag, and avatars load
 * asynchronously through the shared ImageLoader, with a listener that only logs the outcome.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Leaderboard;

import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;

public class LeaderboardArrayAdapter extends ArrayAdapter<Leaderboard> {
    // region Private Members
    private static class LeaderboardCellViewHolder {
        /**
         * Filled once per inflated row and reused for every entry the row later shows.
         */
        TextView playerPlacementView;
        TextView playerNameTextView;
        TextView playerPointsView;
        ImageView playerImage;
    }

    int LAYOUT_RESOURCE_ID = R.layout.leaderboard_item_view;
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
    // endregion

    // region Constructors
    public LeaderboardArrayAdapter(Context context) {
        super(context, R.layout.leaderboard_item_view);
        this.imageLoader = ImageLoader.getInstance();
    }

    public LeaderboardArrayAdapter(Context context, Leaderboard[] items) {
        // ArrayAdapter wraps the array in a fixed-size list, so addAll on an adapter built this
        // way throws UnsupportedOperationException.
        super(context, R.layout.leaderboard_item_view, items);
        this.imageLoader = ImageLoader.getInstance();
    }
    // endregion

    // region Overrides
    public void addAll(List<Leaderboard> collection) {
        // Appends rather than replaces, so existing ranks stay and new rows continue the count: 10
        // entries plus 5 more gives the new ones ranks 11 to 15.
        super.addAll(collection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Leaderboard leaderboard = getItem(position);
        // Set in both branches: built and stored for a new row, read from the tag for a recycled
        // one.
        LeaderboardCellViewHolder holder;

        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new LeaderboardCellViewHolder();

            convertView = layoutInflater.inflate(LAYOUT_RESOURCE_ID, parent, false);

            holder.playerPlacementView = (TextView)convertView.findViewById(R.id.leaderboard_placement_label);
            holder.playerNameTextView = (TextView)convertView.findViewById(R.id.leaderboard_player_name);
            holder.playerPointsView = (TextView)convertView.findViewById(R.id.leaderboard_points_label);
            holder.playerImage = (ImageView)convertView.findViewById(R.id.leaderboard_player_image);

            convertView.setTag(holder);
        } else {
            holder = (LeaderboardCellViewHolder)convertView.getTag();
        }

        // Positions start at 0, so the first row shows rank 1.
        holder.playerPlacementView.setText(Integer.toString(position + 1));
        holder.playerNameTextView.setText(leaderboard.playerName);
        holder.playerPointsView.setText(Integer.toString(leaderboard.points));

        UrlValidator urlValidator = new UrlValidator();

        if (urlValidator.isValid(leaderboard.playerImage)) {
            // The listener only logs; the image itself is shown by the loader using options.
            imageLoader.displayImage(leaderboard.playerImage, holder.playerImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    System.out.println("succeeeded leaderboard image load");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    // Turns the library's failure type into a readable log message.
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    System.out.println(message);
                }
            });


        } else {
            System.out.println("bad url");
            // Cancelling stops a pending load for the previous entry from replacing the
            // placeholder in this recycled row.
            imageLoader.cancelDisplayTask(holder.playerImage);
            holder.playerImage.setImageResource(R.drawable.ic_pp);
        }

        return convertView;
    }
    // endregion
}
