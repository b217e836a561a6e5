/*
 * Builds one comparison row per entry of a standards JSON array, pairing a standard's score and
 * level with the player's own for the same skill. The standards array sets the row count, and the
 * skills list supplies row names by the same index. The optional player-levels array is searched
 * by skill_id for each row. Text colors and badge images on both sides come from Common helpers
 * keyed on the numeric level. setSkillsArray doesn't notify the list, so it has to be called
 * before or together with a setter that does.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.Common;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareArrayAdapter extends BaseAdapter {
    private JSONArray mStandardsList;
    private List<String> mSkillsArray;
    private JSONArray mPlayerLevelsList;
    private LayoutInflater mInflater;

    public CompareArrayAdapter(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Names are read by row index, so this list must be at least as long as the standards array
     * and in the same order.
     */
    public void setSkillsArray(List<String> skillsArray) {
        mSkillsArray = skillsArray;
    }

    public void setCompareArray(JSONArray standardsArray) {
        mStandardsList = standardsArray;

        notifyDataSetChanged();
    }

    /**
     * Optional. The player columns are filled only once this is set.
     */
    public void setLevelsArray(JSONArray levelsArray) {
        mPlayerLevelsList = levelsArray;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Rows come from the standards alone; player levels never add or remove rows.
        return mStandardsList != null ? mStandardsList.length() : 0;
    }

    @Override
    public JSONObject getItem(int i) {
        JSONObject tempLevel = null;

        try {
            tempLevel = (JSONObject)mStandardsList.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tempLevel;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CompareCellViewHolder holder;

        if (convertView == null) {
            holder = new CompareCellViewHolder();
            convertView = mInflater.inflate(R.layout.compare_view, null);

            holder.playerBadgeImage = (ImageView)convertView.findViewById(R.id.compare_view_player_badge_image);
            holder.playerBadgeText = (TextView)convertView.findViewById(R.id.compare_view_player_badge_level);
            holder.playerScoreText = (TextView)convertView.findViewById(R.id.compare_view_player_score);
            holder.skillName = (TextView)convertView.findViewById(R.id.compare_view_skill_name);
            holder.standardsScoreText = (TextView)convertView.findViewById(R.id.compare_view_standard_score);
            holder.standardsBadgeText = (TextView)convertView.findViewById(R.id.compare_view_standard_badge_level);
            holder.standardsBadgeImage = (ImageView)convertView.findViewById(R.id.compare_view_standard_badge_image);

            convertView.setTag(holder);
        } else {
            holder = (CompareCellViewHolder)convertView.getTag();
        }

        try {
            // A lookup that fails anywhere in this block throws and skips every later step,
            // leaving the rest of the row as it was.
            JSONObject tempStandardScore = mStandardsList.getJSONObject(i);

            if (mPlayerLevelsList != null) {
                JSONObject tempPlayerScore = null;

                // Find the player's level entry for this standard's skill
                for (int j=0; j<mPlayerLevelsList.length(); j++) {
                    JSONObject tempLevel = mPlayerLevelsList.getJSONObject(j);

                    if (tempLevel.has("skill_id") && tempLevel.getInt("skill_id") == tempStandardScore.getInt("skill_id")) {
                        tempPlayerScore = tempLevel;
                        break;
                    }
                }

                if (tempPlayerScore != null) {
                    // Without high_score the score shows 0 in the level-0 color, but the badge
                    // below still uses the entry's level.
                    if (tempPlayerScore.has("high_score")) {
                        holder.playerScoreText.setText(Integer.toString(tempPlayerScore.getInt("high_score")));
                        holder.playerScoreText.setTextColor(Common.colorForLevel((float)tempPlayerScore.getDouble("level")));
                    } else {
                        holder.playerScoreText.setText("0");
                        holder.playerScoreText.setTextColor(Common.colorForLevel(0));
                    }

                    // "#.#" keeps at most one decimal and drops a trailing zero: 3.0 shows as "3"
                    // and 2.75 as "2.8".
                    holder.playerBadgeText.setText(new DecimalFormat("#.#").format(tempPlayerScore.getDouble("level")));
                    holder.playerBadgeText.setTextColor(Common.colorForBadgeTextForLevel((float)tempPlayerScore.getDouble("level")));
                    holder.playerBadgeImage.setImageResource(Common.badgeForLevel((float)tempPlayerScore.getDouble("level")));
                } else {
                    holder.playerBadgeImage.setImageResource(Common.badgeForLevel(0));
                    holder.playerBadgeText.setTextColor(Common.colorForBadgeTextForLevel(0));
                    holder.playerScoreText.setTextColor(Common.colorForLevel(0));
                    holder.playerBadgeText.setText("0");
                    holder.playerScoreText.setText("0");
                }
            }

            // Throws if the skills list is null or shorter than the standards array. Only
            // JSONException is caught below.
            holder.skillName.setText(mSkillsArray.get(i));
            // The score is read as an int. The level drives the color, the one-decimal badge text,
            // its color and the badge image, as for the player.
            holder.standardsScoreText.setText(Integer.toString(tempStandardScore.getInt("score")));
            holder.standardsScoreText.setTextColor(Common.colorForLevel((float)tempStandardScore.getDouble("level")));
            holder.standardsBadgeText.setText(new DecimalFormat("#.#").format(tempStandardScore.getDouble("level")));
            holder.standardsBadgeText.setTextColor(Common.colorForBadgeTextForLevel((float)tempStandardScore.getDouble("level")));
            holder.standardsBadgeImage.setImageResource(Common.badgeForLevel((float)tempStandardScore.getDouble("level")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }




    /**
     * Caches the seven child views of one compare_view row, stored as the row's tag.
     */
    private static class CompareCellViewHolder {
        ImageView playerBadgeImage;
        ImageView standardsBadgeImage;
        TextView playerBadgeText;
        TextView standardsBadgeText;
        TextView playerScoreText;
        TextView skillName;
        TextView standardsScoreText;
    }
}
