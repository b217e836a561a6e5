/*
 * Binds each Level to a recycled row that shows the player's name, the level as text with one
 * decimal in a color from Common.colorForLevel, a player photo and a bar graphic chosen by the
 * level's whole-number band. Child views are looked up once per inflated row and cached in a
 * holder stored as the row's tag, so a reused row only has its data rebound. Photos load
 * asynchronously through the shared ImageLoader using the options built in the constructor, and a
 * placeholder drawable is used when the URL does not validate.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.Common;
import com.brisavik.isoccerplayer.models.Level;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;

public class LevelsViewArrayAdapter extends ArrayAdapter<Level> {
  int LAYOUT_RESOURCE_ID = R.layout.player_level_view;
  protected ImageLoader imageLoader = ImageLoader.getInstance();
  DisplayImageOptions options;

  /**
   * Public so callers can read it; it is null until the first addAll, then holds as many nulls as
   * that call's collection had items, not the adapter's total count.
   */
  public LinkedList<Integer> nextScores;

  public LevelsViewArrayAdapter(Context context) {
    super(context, R.layout.player_level_view);

    this.imageLoader = ImageLoader.getInstance();
    // Shows the placeholder while a photo loads, keeps decoded bitmaps in memory, honors EXIF
    // orientation and rounds corners with a radius of 5.
    this.options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_pp)
        .cacheInMemory(true)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(5))
        .build();
  }

  public void addAll(List<Level> collection) {
    super.addAll(collection);

    // A fresh list is made on each call, so slots from earlier batches are discarded.
    nextScores = new LinkedList<Integer>();

    for (int i = 0; i < collection.size(); i++) {
      nextScores.add(null);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Level level = getItem(position);

    LevelCellViewHolder holder;
    if (convertView == null) {
      LayoutInflater inflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      holder = new LevelCellViewHolder();
      convertView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
      holder.playerNameTextView =
          (TextView) convertView.findViewById(R.id.player_level_view_player_name);
      holder.playerLevelTextView =
          (TextView) convertView.findViewById(R.id.player_level_view_level_text);
      holder.playerImage = (ImageView) convertView.findViewById(R.id.player_level_view_player_image);
      holder.levelBarImage = (ImageView) convertView.findViewById(R.id.player_level_view_bar_image);
      convertView.setTag(holder);
    } else {
      holder = (LevelCellViewHolder) convertView.getTag();
    }

    holder.playerNameTextView.setText(level.playerName);
    // At most one fractional digit and no trailing zero: 3.47 shows as 3.5 and 4.0 shows as 4.
    DecimalFormat formatter = new DecimalFormat("#.#");
    holder.playerLevelTextView.setText(formatter.format(level.level));

    holder.playerLevelTextView.setTextColor(Common.colorForLevel(level.level));

    // The default validator accepts only http, https and ftp URLs; a null or malformed string
    // fails and takes the placeholder branch.
    UrlValidator urlValidator = new UrlValidator();

    // set player image
    if (urlValidator.isValid(level.playerImage)) {
      imageLoader.displayImage(level.playerImage, holder.playerImage, options);
    } else {
      // Cancelling first stops a load started for this recycled view's previous row from replacing
      // the placeholder later.
      imageLoader.cancelDisplayTask(holder.playerImage);
      holder.playerImage.setImageResource(R.drawable.ic_pp);
    }

    // set bar image
    if (level.level < 1) {
      // Bands use the raw, unrounded level, so 3.96 is shown as 4 yet gets the level 3 bar;
      // anything below 1, including negatives, gets level 0, and anything from 10 up gets level
      // 10.
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level0);
    } else if (level.level < 2) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level1);
    } else if (level.level < 3) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level2);
    } else if (level.level < 4) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level3);
    } else if (level.level < 5) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level4);
    } else if (level.level < 6) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level5);
    } else if (level.level < 7) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level6);
    } else if (level.level < 8) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level7);
    } else if (level.level < 9) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level8);
    } else if (level.level < 10) {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level9);
    } else {
      holder.levelBarImage.setImageResource(R.drawable.ic_bar_level10);
    }

    return convertView;
  }


  private static class LevelCellViewHolder {
    TextView playerNameTextView;
    TextView playerLevelTextView;

    ImageView playerImage;
    ImageView levelBarImage;
  }
}
