/*
 * Maps a player's numeric level to display values and maps a skill score to a level. colorForLevel
 * returns an ARGB int from whole-number level bands, and badgeForLevel returns a drawable resource
 * id by the floor of the level. colorForBadgeTextForLevel picks a text colour for that badge.
 * levelForScoreInSkill counts how many of a skill's gender-specific score thresholds a score has
 * reached. All four methods are static and keep no state.
 */
package com.brisavik.isoccerplayer.classes;

import android.graphics.Color;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Skill;

public class Common
{
    /**
     * Each branch covers a half-open band [n, n+1), so 4.7 falls in the [4,5) band. Levels below 1
     * share the [1,2) colour, and 10 or more reaches the final branch. NaN fails every comparison
     * and also lands there.
     */
    public static int colorForLevel(float level)
    {
        int color;

        if(level < 1)
        {
            color = Color.rgb(188, 188, 188);
        }
        else if(level >= 1 && level < 2)
        {
            color = Color.rgb(188, 188, 188);
        }
        else if(level >= 2 && level < 3)
        {
            color = Color.rgb(247, 145, 0);
        }
        else if(level >= 3 && level < 4)
        {
            color = Color.rgb(183, 4, 185);
        }
        else if(level >= 4 && level < 5)
        {
            color = Color.rgb(242, 190, 0);
        }
        else if(level >= 5 && level < 6)
        {
            color = Color.rgb(2, 232, 7);
        }
        else if(level >= 6 && level < 7)
        {
            color = Color.rgb(47, 129, 255);
        }
        else if(level >= 7 && level < 8)
        {
            color = Color.rgb(96, 13, 14);
        }
        else if(level >= 8 && level < 9)
        {
            color = Color.rgb(199, 33, 39);
        }
        else if(level >= 9 && level < 10)
        {
            color = Color.rgb(14, 13, 14);
        }
        else
        {
            color = Color.rgb(0,0,0);
        }

        return color;
    }

    public static int badgeForLevel(float level)
    {
        // Flooring before the equality checks makes 3.99 select the level-3 badge. Levels -1 and 0
        // share the first drawable.
        int floorLevel = (int) Math.floor(level);
        // Holds a drawable resource id, not a colour.
        int color;

        if(floorLevel == -1 || floorLevel == 0)
        {
            color = R.drawable.ic_bg_bagde_level0;
        }
        else if(floorLevel == 1)
        {
            color = R.drawable.ic_bg_bagde_level1;
        }
        else if(floorLevel == 2)
        {
            color = R.drawable.ic_bg_bagde_level2;
        }
        else if(floorLevel == 3)
        {
            color = R.drawable.ic_bg_bagde_level3;
        }
        else if(floorLevel == 4)
        {
            color = R.drawable.ic_bg_bagde_level4;
        }
        else if(floorLevel == 5)
        {
            color = R.drawable.ic_bg_bagde_level5;
        }
        else if(floorLevel == 6)
        {
            color = R.drawable.ic_bg_bagde_level6;
        }
        else if(floorLevel == 7)
        {
            color = R.drawable.ic_bg_bagde_level7;
        }
        else if(floorLevel == 8)
        {
            color = R.drawable.ic_bg_bagde_level8;
        }
        else if(floorLevel == 9)
        {
            color = R.drawable.ic_bg_bagde_level9;
        }
        else
        {
            color = R.drawable.ic_bg_bagde_level10;
        }

        // Floors of 10 and above reach the last branch and return the level-10 drawable.
        return color;
    }

    /**
     * Only the [1,2) band and levels of 10 or more get their own colours. Any other level,
     * including those below 1, gets white text.
     */
    public static int colorForBadgeTextForLevel(float level)
    {
        int color = 0;

        if(level >= 1 && level < 2)
        {
            color = Color.rgb(188, 188, 188);
        }
        else if(level >= 10)
        {
            color = Color.rgb(241, 179, 0);
        }
        else
        {
            color = Color.WHITE;
        }

        return color;
    }

    /**
     * Returns a value from 0 to levels.length. A score below the first threshold gives 0. A score
     * at or above the last threshold gives levels.length. Any other score gives 1 plus the index of
     * the highest threshold it reaches. With thresholds {10, 20, 30}: 5 gives 0, 15 gives 1, 20
     * gives 2, 35 gives 3.
     */
    public static int levelForScoreInSkill(int score, Skill skill, String gender)
    {
        int level;
        int[] levels;

        // gender must not be null, because equalsIgnoreCase is called on it. Any value other than
        // "male", in any letter case, selects the female thresholds.
        if(gender.equalsIgnoreCase("male"))
        {
            levels = skill.levelsMale;
        }
        else
        {
            levels = skill.levelsFemale;
        }

        // a score that never settles on a threshold ends up above the last level
        level = levels.length;

        // The thresholds are expected to be ascending. A score above levels[i + 1] moves on to the
        // next index instead of stopping. With {10, 20, 30} and 25, i=0 passes on, i=1 stops with
        // level 1, and the method returns 2.
        for(int i = 0; i < levels.length; i++)
        {
            // Only index 0 can report "below every threshold". The -1 set here becomes 0 after the
            // increment below.
            if((i == 0) && (score < levels[i]))
            {
                level = -1;
                break;
            }
            else if(score >= levels[i])
            {
                // Reaching the last threshold sets level to length - 1, so the increment returns
                // levels.length.
                if(i == (levels.length - 1))
                {
                    level = i;
                    break;
                }
                else if(score < levels[i + 1])
                {
                    level = i;
                    break;
                }
            }
            else
            {
                continue;
            }
        }

        // Turns the 0-based index of the reached threshold into the returned count, so -1 becomes
        // 0.
        level++;

        return level;
    }
}
