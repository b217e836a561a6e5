package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Video;

/**
 * List adapter that shows each video's name and difficulty text in a video_item_view row.
 */
public class VideoArrayAdapter extends ArrayAdapter<Video> {
  int LAYOUT_RESOURCE_ID = R.layout.video_item_view;

  public VideoArrayAdapter(Context context) {
    super(context, R.layout.video_item_view);
  }

  public VideoArrayAdapter(Context context, Video[] videos) {
    super(context, R.layout.video_item_view, videos);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // assign the view we are converting to a local variable
    View v = convertView;

    // first check to see if the view is null. if so, we have to inflate it.
    // to inflate it basically means to render, or show, the view.
    if (v == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
    }

    // get Video for the position
    Video video = getItem(position);

    TextView videoNameTextView = (TextView) v.findViewById(R.id.video_name);
    videoNameTextView.setText(video.name);

    TextView videoDifficultyTextView = (TextView) v.findViewById(R.id.video_difficulty_text);
    // setText(CharSequence) is only right if diffLevel is a string; an int would be taken as a
    // string resource id.
    videoDifficultyTextView.setText(video.diffLevel);



    return v;
  }
}
