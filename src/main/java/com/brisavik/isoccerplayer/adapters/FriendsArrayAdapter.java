/*
 * Lists friendships as rows with a name, a code, an avatar and an unfriend button that reports the
 * row's friendship to an optional callback. A row is inflated once and its child views kept in a
 * FriendCellViewHolder stored as the row's tag. The button's listener is attached once per
 * inflated row, and the button's tag is reset on every bind so a recycled row acts on the item it
 * now shows.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Friendship;

import org.apache.commons.validator.routines.UrlValidator;

public class FriendsArrayAdapter extends ArrayAdapter<Friendship> {
    // region Public Members
    public interface FriendsArrayAdapterCallback {
        /**
         * Receives the friendship of the tapped row; the adapter does not remove it, so the host
         * must update the list itself.
         */
        public void unfriendPressed(Friendship friendship);
    }
    // endregion

    // region Private Members
    private FriendsArrayAdapterCallback callback;
    /**
     * Filled once per inflated row and reused for every friendship that row later shows.
     */
    private static class FriendCellViewHolder {
        TextView friendNameView;
        TextView friendCodeView;
        ImageView friendImage;
        Button unfriendButton;
    }

    int LAYOUT_RESOURCE_ID = R.layout.friend_view;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_pp)
            .cacheInMemory(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(5))
            .build();
    // endregion

    // region Constructors
    public FriendsArrayAdapter(Context context) {
        // Starts with a growable list, so items can be added or removed later.
        super(context, R.layout.friend_view);
        this.imageLoader = ImageLoader.getInstance();
    }

    public FriendsArrayAdapter(Context context, Friendship[] friends) {
        // ArrayAdapter wraps the array in a fixed-size list, so add, addAll and remove on this
        // adapter throw UnsupportedOperationException.
        super(context, R.layout.friend_view, friends);
        this.imageLoader = ImageLoader.getInstance();
    }
    // endregion

    // region Overrides
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Friendship friendship = getItem(position);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final FriendCellViewHolder holder = new FriendCellViewHolder();
            convertView = layoutInflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            holder.friendNameView = (TextView)convertView.findViewById(R.id.friend_cell_name);
            holder.friendCodeView = (TextView)convertView.findViewById(R.id.friend_cell_code);
            holder.friendImage = (ImageView)convertView.findViewById(R.id.friend_cell_image);
            holder.unfriendButton = (Button)convertView.findViewById(R.id.friend_cell_unfriend_button);

            // Reads the friendship from the button's tag rather than capturing one, because the
            // row is recycled for other positions.
            holder.unfriendButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    final Friendship friendshipToRemove = (Friendship)holder.unfriendButton.getTag();

                    if (FriendsArrayAdapter.this.callback != null) {
                        FriendsArrayAdapter.this.callback.unfriendPressed(friendshipToRemove);
                    }
                }
            });

            holder.unfriendButton.setTag(getItem(position));

            convertView.setTag(holder);
        } else {
            ((FriendCellViewHolder)convertView.getTag()).unfriendButton.setTag(getItem(position));
        }

        FriendCellViewHolder holder = (FriendCellViewHolder)convertView.getTag();
        holder.friendNameView.setText(friendship.firstName + " " + friendship.lastName);
        holder.friendCodeView.setText(friendship.code);

        UrlValidator urlValidator = new UrlValidator();

        // An invalid or null URL cancels any pending load for the previous item and shows the
        // placeholder instead.
        if (urlValidator.isValid(friendship.largeThumb)) {
            imageLoader.displayImage(friendship.largeThumb, holder.friendImage, options);
        } else {
            imageLoader.cancelDisplayTask(holder.friendImage);
            holder.friendImage.setImageResource(R.drawable.ic_pp);
        }

        return convertView;
    }
    // endregion

    // region Public Members
    public void setCallback(FriendsArrayAdapterCallback callback) {
        this.callback = callback;
    }
    // endregion
}
