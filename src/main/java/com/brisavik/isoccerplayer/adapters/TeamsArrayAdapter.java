/*
 * Shows each Team's name and code in a recycled row with a leave button, and passes presses of
 * that button to an optional listener. The click listener is attached only when a row is first
 * inflated, and it reads the team from the button's tag when the button is pressed. For that
 * reason getView must refresh the tag on every call, so a click reports the team the row currently
 * displays.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Team;

public class TeamsArrayAdapter extends ArrayAdapter<Team> {
  int LAYOUT_RESOURCE_ID = R.layout.team_view;
  private TeamsArrayAdapterCallback callback;

  public TeamsArrayAdapter(Context context) {
    super(context, R.layout.team_view);
  }

  public TeamsArrayAdapter(Context context, Team[] teams) {
    super(context, R.layout.team_view, teams);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // assign the view we are converting to a local variable
    View v = convertView;

    // get team for the position
    Team team = getItem(position);

    if (v == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final TeamCellViewHolder holder = new TeamCellViewHolder();
      v = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
      holder.teamNameView = (TextView) v.findViewById(R.id.team_cell_name);
      holder.teamCodeView = (TextView) v.findViewById(R.id.team_cell_code);

      holder.leaveTeamButton = (Button) v.findViewById(R.id.team_cell_leave_button);

      holder.leaveTeamButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The team is read here instead of being captured from position, because the row may
          // have been rebound to another team since this listener was created.
          Team teamToRemove = (Team) holder.leaveTeamButton.getTag();

          // Presses that come before setCallback, or after it is given null, are ignored.
          if (callback != null) {
            callback.leaveTeamPressed(teamToRemove);
          }
        }
      });

      holder.leaveTeamButton.setTag(getItem(position));

      v.setTag(holder);
    } else {
      TeamCellViewHolder holder = (TeamCellViewHolder) v.getTag();
      // Without this, a reused row's button would still carry the team that row showed before.
      holder.leaveTeamButton.setTag(getItem(position));
    }

    TeamCellViewHolder holder = (TeamCellViewHolder) v.getTag();
    holder.teamNameView.setText(team.name);

    holder.teamCodeView.setText(team.code);


    return v;
  }

  private static class TeamCellViewHolder {
    TextView teamNameView;
    TextView teamCodeView;

    Button leaveTeamButton;
  }

  // callback

  public void setCallback(TeamsArrayAdapterCallback callback) {
    this.callback = callback;
  }


  public interface TeamsArrayAdapterCallback {
     void leaveTeamPressed(Team team);
  }
}
