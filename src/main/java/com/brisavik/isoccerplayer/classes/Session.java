/*
 * Holds the signed-in account as one shared object: identity, team, subscription, overall stats
 * and per-skill levels. The first construction reads these fields from a private SharedPreferences
 * file, loadAccountFromDict overwrites them from a server JSON account, and saveSessionToUserPrefs
 * writes them back under the same keys. The network methods call ISHttpClient asynchronously.
 * Their success handlers change fields, persist them, and post a bus event so other parts of the
 * app can refresh. Arrays are stored as a "<name>_size" count plus one "<name>_<i>" key per
 * element. makeTeamCurrent sends the csrfToken that setTokenFromHeaders captured.
 */
package com.brisavik.isoccerplayer.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.BusEvents.TeamUpdatedEvent;
import com.segment.android.Analytics;
import com.segment.android.models.Traits;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session
{
    public static final String PREFS_NAME = "iSoccerPlayerPrefs";

    /**
     * -1 means no account. Both the constructor default and clearUserPrefs use it.
     */
    public int accountId;
    public String accountType;
    public String firstName;
    public String lastName;
    public String emailAddress;
    public String csrfToken;
    public float overallLevel; //=official level
    public int totalPoints;
    public String currentTeamName;
    public int currentTeamId;
    public String largePicture;
    public String feedThumb;
    public String largeThumb;
    public String createdAt;
    /**
     * Subscription id, or -1 when the account or team has none.
     */
    public int currentSubscription;
    public String gender;
    public String playerCode;

    public int[] teamIds;
    public int activityCount;
    public int levelsRaised;
    public int totalTouches;
    public int totalMeters;

    /**
     * Parallel to skillLevelKeys: index i in both arrays describes the same skill, and both always
     * have the same length.
     */
    public float[] skillLevels;
    public String[] skillLevelKeys;

    private final Context context;
    private final SharedPreferences sharedPrefs;

    /**
     * Created lazily by getInstance. The Context from the first call is kept, and later calls
     * ignore their argument. clearUserPrefs resets fields but leaves this reference in place.
     */
    public static Session instance = null;
    public static Session getInstance(Context c)
    {
        if (instance == null)
        {
            instance = new Session(c);
        }

        return instance;
    }

    /**
     * Keys that are absent take the defaults given here. A fresh install therefore has accountId
     * -1, empty team and skill arrays, and gender "Male".
     */
    protected Session(Context c)
    {
        context = c;
        // saveSessionToUserPrefs and clearUserPrefs also use the preferences through this object.
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        accountId = sharedPrefs.getInt("accountId", -1);
        accountType = sharedPrefs.getString("accountType", "Player");
        firstName = sharedPrefs.getString("firstName", "");
        lastName = sharedPrefs.getString("lastName", "");
        emailAddress = sharedPrefs.getString("emailAddress", "");
        csrfToken = sharedPrefs.getString("csrfToken", "");
        overallLevel = sharedPrefs.getFloat("overallLevel", 0);
        totalPoints = sharedPrefs.getInt("totalPoints", 0);
        currentTeamName = sharedPrefs.getString("currentTeamName", "");
        currentTeamId = sharedPrefs.getInt("currentTeamId", -1);
        largeThumb = sharedPrefs.getString("largeThumb", "");
        createdAt = sharedPrefs.getString("createdAt", "");
        currentSubscription = sharedPrefs.getInt("currentSubscription", -1);
        gender = sharedPrefs.getString("gender", "Male");
        //Code
        playerCode = sharedPrefs.getString("playerCode", "");

        //Team Ids
        int teamIds_size = sharedPrefs.getInt("teamIds_size", 0);
        teamIds = new int[teamIds_size];
        for (int i=0; i <teamIds_size; i++)
        {
            teamIds[i] = sharedPrefs.getInt("teamIds_"+i, -1);
        }
        overallLevel = sharedPrefs.getFloat("overallLevel", 0);
        activityCount = sharedPrefs.getInt("activityCount", 0);
        levelsRaised = sharedPrefs.getInt("levelsRaised", 0);
        totalTouches = sharedPrefs.getInt("totalTouches", 0);
        totalMeters = sharedPrefs.getInt("totalMeters", 0);

        //Skill levels
        int skillLevels_size = sharedPrefs.getInt("skillLevels_size", 0);
        skillLevels = new float[skillLevels_size];
        skillLevelKeys = new String[skillLevels_size];
        for (int i=0; i < skillLevels_size; i++)
        {
            skillLevels[i] = sharedPrefs.getFloat("skillLevels_" + i, 0);
            skillLevelKeys[i] = sharedPrefs.getString("skillLevelKeys_" + i, "");
        }
    }

    /**
     * Only fields found in the JSON are set. csrfToken, currentTeamId and currentTeamName stay at
     * Java defaults (null or 0) until set elsewhere.
     */
    protected Session(Context c, JSONObject jsonAccount)
    {
        context = c;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadAccountFromDict(jsonAccount);
    }

    /**
     * The required keys are read with get*, so a missing key throws part-way through. The fields
     * assigned before that key keep their new values and the rest keep their old ones, because the
     * exception is only printed. The thumbnail comes from picture.picture.mobthumb.url. Nothing
     * here saves to preferences; callers must call saveSessionToUserPrefs.
     */
    public void loadAccountFromDict(JSONObject jsonObject)
    {
        //now pull the profile info from the response
        try
        {
            accountId = jsonObject.getInt("id");
            firstName = jsonObject.getString("first_name");
            lastName = jsonObject.getString("last_name");
            emailAddress = jsonObject.getString("email");
            accountType = jsonObject.getString("type");
            createdAt = jsonObject.getString("created_at");
            gender = jsonObject.getString("gender");
            JSONObject jsonPic = jsonObject.getJSONObject("picture");
            JSONObject piccy = jsonPic.getJSONObject("picture");
            JSONObject thumb = piccy.getJSONObject("mobthumb");
            largeThumb = thumb.getString("url");
            playerCode = jsonObject.getString("code");
            totalPoints = jsonObject.getInt("total_points");
            // current_subscription may be absent, null or not an object, and each case gives -1.
            // An object without an id also gives -1.
            if(jsonObject.optJSONObject("current_subscription") != null)
            {
                currentSubscription = jsonObject.optJSONObject("current_subscription").optInt("id", -1);
            }
            else
            {
                currentSubscription = -1;
            }

            //team data
            JSONArray team_ids = jsonObject.getJSONArray("team_ids");
            if(team_ids.length() == 0)
            {
                teamIds = new int[0];
            }
            else
            {
                teamIds = new int[team_ids.length()];
                for (int i = 0; i <team_ids.length(); i++)
                {
                    teamIds[i] = team_ids.getInt(i);
                }
            }

            JSONObject jsonLevelObject = jsonObject.getJSONObject("skill_levels");
            // official_level is read as a double and narrowed to float for storage with putFloat.
            overallLevel = (float) jsonLevelObject.getDouble("official_level");
            activityCount = jsonLevelObject.getInt("activity_count");
            levelsRaised = jsonLevelObject.getInt("levels_raised");
            totalTouches = jsonLevelObject.getInt("total_touches");
            totalMeters = jsonLevelObject.getInt("total_meters");

            JSONObject jsonSkillsObject = jsonLevelObject.getJSONObject("skills");
            Iterator<String> keys = jsonSkillsObject.keys();
            ArrayList<String> levelKeys = new ArrayList<String>();
            ArrayList<Number> levelValues = new ArrayList<Number>();
            while(keys.hasNext())
            {
                String key = keys.next();
                // Only keys whose value is a number are collected. Keys and values are added
                // in the same iteration, so index i in both lists refers to the same skill.
                if(jsonSkillsObject.get(key) instanceof Number)
                {
                    levelKeys.add(key);
                    levelValues.add(jsonSkillsObject.getDouble(key));
                }
            }

            // Values are collected as Double and converted with floatValue when copied into the
            // arrays.
            if(levelKeys.size() == 0)
            {
                skillLevels = new float[0];
                skillLevelKeys = new String[0];
            }
            else
            {
                skillLevels = new float[levelKeys.size()];
                skillLevelKeys = new String[levelKeys.size()];
                for (int i = 0; i <levelKeys.size(); i++)
                {
                    skillLevels[i] = levelValues.get(i).floatValue();
                    skillLevelKeys[i] = levelKeys.get(i);
                }
            }

        }
        catch (JSONException e)
        {
            // The failure is only printed, so callers cannot tell a partial load from a full one.
            e.printStackTrace();
        }
    }

    //sessions/1
    public void updateCurrentTeamSession()
    {
        // Two requests run in a chain. This one reads the current team id and subscription, then
        // updateTeamSession fetches the team name. Fields are saved and TeamUpdatedEvent is posted
        // only when that second request succeeds.
        ISHttpClient.get("sessions/1", null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject)
            {
                try
                {
                    currentTeamId = jsonObject.getInt("team");
                    // A missing subscription becomes -1 rather than failing the parse.
                    currentSubscription = jsonObject.optInt("subscription", -1);
                    updateTeamSession(currentTeamId);
                }
                catch (JSONException e)
                {
                    System.out.println("update current team session failed to pull data from json");
                }
            }
        });
    }

    public void updatePlayerSession()
    {
        // The URL uses the accountId held at call time. On success the whole account is reloaded,
        // saved, and TeamUpdatedEvent is posted.
        ISHttpClient.get("players/"+accountId, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject)
            {
                loadAccountFromDict(jsonObject);
                saveSessionToUserPrefs();
                BusProvider.getInstance().post(new TeamUpdatedEvent());
            }
        });
    }

    public void updateTeamSession(int teamId)
    {
        ISHttpClient.get("teams/"+teamId, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject)
            {
                try
                {
                    // currentTeamId is overwritten with the id the server returns, not the teamId
                    // that was requested.
                    currentTeamId = jsonObject.getInt("id");
                    currentTeamName = jsonObject.getString("display_name");
                    saveSessionToUserPrefs();
                    BusProvider.getInstance().post(new TeamUpdatedEvent());
                }
                catch (JSONException e)
                {
                    System.out.println("update team session failed to pull data from json");
                }
            }
        });
    }

    public void makeTeamCurrent(int teamId)
    {
        RequestParams params = new RequestParams();
        // The server expects the token as a form field. It comes from setTokenFromHeaders or from
        // preferences, and an empty or null token is sent as is.
        params.add("authenticity_token", csrfToken);

        ISHttpClient.put("teams/"+teamId+"/make_current", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject)
            {
                try
                {
                    System.out.println("actual body: " + jsonObject.toString());

                    currentTeamId = jsonObject.getInt("id");
                    currentTeamName = jsonObject.getString("display_name");
                    //make sure the subscription is updated when the team is updated
                    if(jsonObject.optJSONObject("current_subscription") != null)
                    {
                        currentSubscription = jsonObject.optJSONObject("current_subscription").optInt("id", -1);
                    }
                    else
                    {
                        currentSubscription = -1;
                    }

                    saveSessionToUserPrefs();
                    // Posts TeamChangedEvent here, while the fetch methods post TeamUpdatedEvent.
                    BusProvider.getInstance().post(new TeamChangedEvent());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // On failure nothing is changed or saved, so the session keeps the previous team.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject)
            {
                System.out.println("error received when trying to change team: " + statusCode);
            }
        });

    }

    /**
     * teamIds, skillLevels and skillLevelKeys must be non-null; clearUserPrefs sets teamIds to
     * null. The save writes synchronously with commit. Shrinking an array leaves its old
     * higher-index keys in the file. The constructor ignores them because it reads only up to the
     * stored size: after saving 3 teams and then 1, teamIds_1 and teamIds_2 remain but
     * teamIds_size is 1.
     */
    public void saveSessionToUserPrefs()
    {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("firstName", firstName);
        prefsEditor.putString("lastName", lastName);
        prefsEditor.putInt("accountId", accountId);
        prefsEditor.putString("emailAddress", emailAddress);
        prefsEditor.putString("accountType", accountType);
        prefsEditor.putString("csrfToken", csrfToken);
        prefsEditor.putFloat("overallLevel", overallLevel);
        prefsEditor.putInt("totalPoints", totalPoints);
        prefsEditor.putString("currentTeamName", currentTeamName);
        prefsEditor.putInt("currentTeamId", currentTeamId);
        prefsEditor.putString("largeThumb", largeThumb);
        prefsEditor.putString("createdAt", createdAt);
        prefsEditor.putString("gender", gender);
        prefsEditor.putInt("currentSubscription", currentSubscription);

        //Codes
        prefsEditor.putString("playerCode", playerCode);

        //save team ids
        prefsEditor.putInt("teamIds_size", teamIds.length);
        for (int i=0; i <teamIds.length; i++)
        {
            prefsEditor.putInt("teamIds_"+i, teamIds[i]);
        }

        prefsEditor.putFloat("overallLevel", overallLevel);
        prefsEditor.putInt("activityCount", activityCount);
        prefsEditor.putInt("levelsRaised", levelsRaised);
        prefsEditor.putInt("totalTouches", totalTouches);
        prefsEditor.putInt("totalMeters", totalMeters);

        //Skill levels
        prefsEditor.putInt("skillLevels_size", skillLevels.length);
        for (int i=0; i <skillLevels.length; i++)
        {
            prefsEditor.putFloat("skillLevels_"+i, skillLevels[i]);
            prefsEditor.putString("skillLevelKeys_"+i, skillLevelKeys[i]);
        }

        //Commit prefs
        prefsEditor.commit();
    }

    /**
     * Header names are matched case-insensitively. With several matches the last one wins, and
     * with none the token is unchanged. The new token is not saved until saveSessionToUserPrefs
     * runs.
     */
    public void setTokenFromHeaders(Header[] headers)
    {
        for(Header header : headers)
        {
            if(header.getName().equalsIgnoreCase("x-csrf-token"))
            {
                csrfToken = header.getValue();
            }
        }
    }

    public void clearUserPrefs()
    {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // Removes every key in this preferences file, not only the ones this class writes.
        prefsEditor.clear().commit();

        // Resets only part of the fields. playerCode, skill arrays, activity and distance stats
        // keep their values in memory.
        accountId = -1;
        accountType = null;
        firstName = null;
        lastName = null;
        emailAddress = null;
        csrfToken = null;
        overallLevel = 0;
        totalPoints = 0;
        currentTeamName = null;
        currentTeamId = -1;
        largeThumb = null;
        createdAt = null;
        currentSubscription = -1;
        gender = null;
        teamIds = null;
    }

    public void identifyUser()
    {
        try
        {
            // The type trait is always "Player", whatever accountType holds. The JSONException
            // comes from the Traits put calls.
            Analytics.identify(Integer.toString(accountId), (Traits) new Traits().put("type", "Player").put("created_at", createdAt).put("mobile", true));
        }
        catch (JSONException e)
        {
            System.out.println("failed to identify user due to json exception");
        }
    }
}
