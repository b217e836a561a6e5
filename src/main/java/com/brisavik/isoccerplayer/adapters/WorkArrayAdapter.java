/*
 * Renders each Assignment as a row with a check or pencil icon chosen by completion, the video
 * name, and the day the assignment was created. createdAt is parsed as a UTC timestamp and
 * reformatted as month/day/year. A string that does not parse leaves the date blank.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Assignment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WorkArrayAdapter extends ArrayAdapter<Assignment> {
  int LAYOUT_RESOURCE_ID = R.layout.work_item_view;

  public WorkArrayAdapter(Context context) {
      super(context, R.layout.work_item_view);
  }

  public WorkArrayAdapter(Context context, Assignment[] works) {
      super(context, R.layout.work_item_view, works);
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

    // get Work for the position
    Assignment work = getItem(position);

    ImageView workImageView = (ImageView) v.findViewById(R.id.work_status_image);
    if (work.complete) {
      workImageView.setImageResource(R.drawable.ic_isoccerwork_check);
    } else {
      workImageView.setImageResource(R.drawable.ic_isoccerwork_pencil);
    }

    TextView workNameTextView = (TextView) v.findViewById(R.id.work_name);
    workNameTextView.setText(work.videoName);

    TextView workDateTextView = (TextView) v.findViewById(R.id.work_date_text);
    // The quotes make T and Z literal, so only whole-second timestamps ending in Z parse;
    // fractional seconds or a numeric offset throw ParseException.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    SimpleDateFormat endFormat = new SimpleDateFormat("MM/dd/yyyy");
    // Only the parser is pinned to UTC; endFormat uses the device's default zone, so a time late
    // in the UTC day can show as the next day in zones east of UTC.
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      Date date = formatter.parse(work.createdAt);
      workDateTextView.setText(endFormat.format(date));
    } catch (ParseException e) {
      // Clearing the text matters because a recycled row would otherwise keep the previous
      // assignment's date.
      workDateTextView.setText("");
      e.printStackTrace();
    }

    return v;
  }
}
