/*
 * Stand-in for the app's server, which can't be had. It serves every endpoint the app calls from
 * state held in memory, seeded from stubs/stub-data.json: each answer is computed from that state
 * and each write changes it. It listens on a free port of 127.0.0.1 and points the app's base URL
 * setting at itself.
 */
package stubserver;

import com.brisavik.isoccerplayer.classes.Common;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.Skill;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer
{
    public static final String DATA_FILE = "stubs/stub-data.json";
    private static final long DAY = 24L * 60 * 60 * 1000;

    public final String token = UUID.randomUUID().toString();
    public final JSONObject data;
    public final int signedInId;
    private final HttpServer server;
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<Integer, Integer> subscriptions = new HashMap<Integer, Integer>();
    private final byte[] placeholder;
    private int nextId = 1000;

    public static StubServer start() throws IOException, JSONException
    {
        StubServer stub = new StubServer();
        stub.server.start();
        System.setProperty(ISHttpClient.BASE_URL_SETTING, stub.baseUrl());
        return stub;
    }

    private StubServer() throws IOException, JSONException
    {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        placeholder = Files.readAllBytes(Paths.get("stubs/stubserver/placeholder.png"));
        signedInId = data.getInt("signed_in");
        // seeded dates are given in days before now
        for (String list : new String[] {"players", "scores", "activities", "comments", "assignments"})
        {
            for (JSONObject item : each(data.getJSONArray(list)))
            {
                item.put("created_at", date(System.currentTimeMillis() - item.getInt("days_ago") * DAY));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Gives a team a subscription. No endpoint and no data key does this: only a test's own call. */
    public synchronized void giveSubscription(int teamId, int subscriptionId)
    {
        subscriptions.put(teamId, subscriptionId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("images/"))
        {
            byte[] image = images.containsKey(path) ? images.get(path) : placeholder;
            send(exchange, 200, image, path.endsWith(".jpg") ? "image/jpeg" : "image/png");
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        Object answer;
        try
        {
            if (!method.equals("GET") && !token.equals(params.get("authenticity_token")))
            {
                status = 422;
                answer = error("authenticity_token", "is invalid");
            }
            else
            {
                answer = route(method, path.split("/"), params);
                if (answer == null)
                {
                    status = 404;
                    answer = error("base", "not found");
                }
                else if (answer instanceof JSONObject && ((JSONObject) answer).has("errors"))
                {
                    status = 422;
                }
            }
        }
        catch (JSONException | RuntimeException e)
        {
            status = 400;
            answer = "{\"errors\":{\"base\":[" + JSONObject.quote(String.valueOf(e)) + "]}}";
        }
        send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private Object route(String method, String[] path, Map<String, String> params) throws JSONException
    {
        JSONObject me = player(signedInId);
        String endpoint = method + " " + path[0];
        int id = path.length > 1 ? Integer.parseInt(path[1]) : -1;
        switch (endpoint)
        {
            case "GET skills":
                return skills();
            case "GET graphs":
                return graph(me, skill(Integer.parseInt(params.get("skill_id"))), Integer.parseInt(params.get("limit")));
            case "POST scores":
                return postScore(params);
            case "PUT scores":
                JSONObject score = find("scores", id);
                score.put("sent_to", Integer.parseInt(params.get("score[sendable_id]")));
                return score;
            case "GET coaches":
                JSONArray coaches = new JSONArray();
                for (JSONObject coach : each(data.getJSONArray("coaches")))
                {
                    coaches.put(new JSONObject().put("id", coach.getInt("id"))
                            .put("name", coach.getString("first_name") + " " + coach.getString("last_name"))
                            .put("first_name", coach.getString("first_name")).put("last_name", coach.getString("last_name"))
                            .put("picture", picture("mobthumb", imageUrl("coach-" + coach.getInt("id")))));
                }
                return coaches;
            case "GET videos":
                return videos(me, params);
            case "GET feed":
                return id == -1 ? feed(me, params) : feedItem(find("activities", id), me);
            case "GET activities":
                return activityWithComments(find("activities", id), me);
            case "POST activities":
                return postActivity(me, params);
            case "POST likes":
                data.getJSONArray("likes").put(new JSONObject().put("activity_id", Integer.parseInt(params.get("like[sourceable_id]")))
                        .put("player_id", Integer.parseInt(params.get("like[creatable_id]"))));
                return new JSONObject().put("id", nextId++);
            case "DELETE likes":
                removeWhere(data.getJSONArray("likes"), "activity_id", id, me.getInt("id"));
                return new JSONObject();
            case "POST comments":
                data.getJSONArray("comments").put(new JSONObject().put("activity_id", Integer.parseInt(params.get("comment[sourceable_id]")))
                        .put("player_id", Integer.parseInt(params.get("comment[creatable_id]")))
                        .put("content", params.get("comment[content]")).put("created_at", date(System.currentTimeMillis())));
                return new JSONObject().put("id", nextId++);
            case "GET players":
                if (id != -1)
                {
                    return account(player(id));
                }
                // the current team's other players
                JSONArray players = new JSONArray();
                for (JSONObject player : members(me.getInt("current_team")))
                {
                    if (player != me)
                    {
                        players.put(account(player));
                    }
                }
                return players;
            case "PUT players":
                return befriend(me, params.get("player[join_player_code]"));
            case "GET friendships":
                return friendships(me);
            case "PUT friendships":
                for (JSONObject friendship : each(data.getJSONArray("friendships")))
                {
                    if (friendship.getInt("player_id") == me.getInt("id") && friendship.getInt("friend_id") == id)
                    {
                        friendship.put("active", false);
                    }
                }
                return new JSONObject();
            case "GET teams":
                if (id == -1)
                {
                    JSONArray teams = new JSONArray();
                    for (int i = 0; i < me.getJSONArray("team_ids").length(); i++)
                    {
                        teams.put(team(me.getJSONArray("team_ids").getInt(i)));
                    }
                    return teams;
                }
                return team(id);
            case "PUT teams":
                if (team(id) == null || !contains(me.getJSONArray("team_ids"), id))
                {
                    return null;
                }
                me.put("current_team", id);
                return team(id);
            case "POST memberships":
                JSONObject joined = teamByCode(params.get("code"));
                if (joined == null)
                {
                    return error("code", "matches no team");
                }
                if (!contains(me.getJSONArray("team_ids"), joined.getInt("id")))
                {
                    me.getJSONArray("team_ids").put(joined.getInt("id"));
                }
                return new JSONObject().put("groupable_id", joined.getInt("id"));
            case "DELETE memberships":
                return leave(me, teamByCode(params.get("code")));
            case "GET sessions":
                int current = me.getInt("current_team");
                return new JSONObject().put("team", current).put("subscription", subscriptions.containsKey(current) ? subscriptions.get(current) : -1);
            case "GET levels":
                return levels(me, params);
            case "GET standards":
                return standards(params);
            case "GET leaderboards":
                return leaderboards(params);
            case "GET assignments":
                JSONArray assignments = new JSONArray();
                for (JSONObject assignment : each(data.getJSONArray("assignments")))
                {
                    if (assignment.getInt("player_id") == me.getInt("id"))
                    {
                        JSONObject copy = new JSONObject(assignment.toString()).put("work_id", assignment.getJSONObject("work").getInt("id"));
                        copy.getJSONObject("work").put("video_url", baseUrl() + copy.getJSONObject("work").getString("video_url"));
                        assignments.put(copy);
                    }
                }
                return assignments;
            case "PUT assignments":
                return find("assignments", id).put("complete", Boolean.parseBoolean(params.get("assignment[complete]")));
            case "GET rewards":
                return mine("rewards", me);
            case "GET rewarddescs":
                return data.getJSONArray("rewarddescs");
            case "GET activitydescs":
                JSONArray descs = new JSONArray();
                for (JSONObject desc : each(data.getJSONArray("activitydescs")))
                {
                    descs.put(activitydesc(desc));
                }
                return descs;
            case "PUT profiles":
                String name = "images/player-" + me.getInt("id") + "-" + nextId++ + ".jpg";
                images.put(name, Base64.getMimeDecoder().decode(params.get("profile[picture][file]")));
                me.put("picture_url", baseUrl() + name);
                return account(me);
            default:
                return null;
        }
    }

    // ---- skills and scores ----

    private JSONArray skills() throws JSONException
    {
        JSONArray skills = new JSONArray();
        for (JSONObject skill : each(data.getJSONArray("skills")))
        {
            skills.put(skillJson(skill));
        }
        return skills;
    }

    private JSONObject skillJson(JSONObject skill) throws JSONException
    {
        return new JSONObject().put("id", skill.getInt("id")).put("display_name", skill.getString("display_name"))
                .put("internal_name", skill.getString("internal_name")).put("video_url", baseUrl() + skill.getString("video_url"))
                .put("levels", new JSONObject().put("male", skill.getJSONArray("male")).put("female", skill.getJSONArray("female")))
                .put("paid_only", skill.getBoolean("paid_only"));
    }

    /** The level a score reaches in the skill for the gender, by the app's own rule. */
    private int level(int score, JSONObject skill, String gender) throws JSONException
    {
        return Common.levelForScoreInSkill(score, new Skill(skillJson(skill)), gender);
    }

    private JSONArray thresholds(JSONObject skill, JSONObject player) throws JSONException
    {
        return skill.getJSONArray(player.getString("gender").equalsIgnoreCase("male") ? "male" : "female");
    }

    private int highScore(JSONObject player, int skillId) throws JSONException
    {
        int high = 0;
        for (JSONObject score : each(data.getJSONArray("scores")))
        {
            if (score.getInt("player_id") == player.getInt("id") && score.getInt("skill_id") == skillId)
            {
                high = Math.max(high, score.getInt("score"));
            }
        }
        return high;
    }

    private JSONObject graph(JSONObject player, JSONObject skill, int limit) throws JSONException
    {
        JSONArray entries = new JSONArray();
        JSONArray scores = data.getJSONArray("scores");
        for (int i = scores.length() - 1; i >= 0 && entries.length() < limit; i--)
        {
            JSONObject score = scores.getJSONObject(i);
            if (score.getInt("player_id") == player.getInt("id") && score.getInt("skill_id") == skill.getInt("id"))
            {
                entries.put(new JSONObject().put("score", score.getInt("score")).put("verified", score.getBoolean("verified"))
                        .put("created_at", score.getString("created_at")));
            }
        }
        JSONArray thresholds = thresholds(skill, player);
        int highScore = highScore(player, skill.getInt("id"));
        int highLevel = level(highScore, skill, player.getString("gender"));
        int nextLevel = Math.min(highLevel + 1, thresholds.length());
        return new JSONObject().put("high_score", highScore).put("high_level", highLevel).put("next_level", nextLevel)
                .put("next_level_score", thresholds.getInt(nextLevel - 1)).put("data", entries);
    }

    private JSONObject postScore(Map<String, String> params) throws JSONException
    {
        JSONObject skill = skill(Integer.parseInt(params.get("score[skill_id]")));
        int value = Integer.parseInt(params.get("score[score]"));
        if (value > skill.getInt("max"))
        {
            return error("score", "is too large: " + skill.getInt("max") + " is the most for " + skill.getString("display_name"));
        }
        JSONObject score = new JSONObject().put("id", nextId++).put("player_id", Integer.parseInt(params.get("score[player_id]")))
                .put("skill_id", skill.getInt("id")).put("score", value).put("verified", false)
                .put("created_at", date(System.currentTimeMillis()));
        data.getJSONArray("scores").put(score);
        return score;
    }

    // ---- players, friends and teams ----

    private JSONObject account(JSONObject player) throws JSONException
    {
        int team = player.getInt("current_team");
        JSONObject skills = new JSONObject();
        int raised = 0;
        for (JSONObject skill : each(data.getJSONArray("skills")))
        {
            int level = level(highScore(player, skill.getInt("id")), skill, player.getString("gender"));
            skills.put(skill.getString("internal_name"), level);
            raised += level;
        }
        return new JSONObject().put("id", player.getInt("id")).put("first_name", player.getString("first_name"))
                .put("last_name", player.getString("last_name")).put("email", player.getString("email"))
                .put("type", player.getString("type")).put("created_at", player.getString("created_at"))
                .put("gender", player.getString("gender")).put("code", player.getString("code"))
                .put("picture", picture("mobthumb", playerImage(player)))
                .put("current_subscription", subscriptions.containsKey(team) ? new JSONObject().put("id", subscriptions.get(team)) : JSONObject.NULL)
                .put("team_ids", player.getJSONArray("team_ids")).put("total_points", points(player, 0))
                .put("skill_levels", new JSONObject().put("official_level", officialLevel(player))
                        .put("activity_count", mine("activities", player).length()).put("levels_raised", raised)
                        .put("total_touches", player.getInt("total_touches")).put("total_meters", player.getInt("total_meters"))
                        .put("skills", skills));
    }

    /** The mean of the player's levels over all skills, to one decimal. */
    private double officialLevel(JSONObject player) throws JSONException
    {
        JSONArray skills = data.getJSONArray("skills");
        double sum = 0;
        for (JSONObject skill : each(skills))
        {
            sum += level(highScore(player, skill.getInt("id")), skill, player.getString("gender"));
        }
        return Math.round(sum * 10 / skills.length()) / 10.0;
    }

    /** The points of the player's activities in the last days given, or of all with 0. */
    private int points(JSONObject player, int days) throws JSONException
    {
        int points = 0;
        for (JSONObject activity : each(mine("activities", player)))
        {
            if (days == 0 || time(activity.getString("created_at")) > System.currentTimeMillis() - days * DAY)
            {
                points += activitydescOf(activity).getInt("default_points");
            }
        }
        return points;
    }

    private JSONObject befriend(JSONObject me, String code) throws JSONException
    {
        for (JSONObject player : each(data.getJSONArray("players")))
        {
            if (player.getString("code").equalsIgnoreCase(code) && player.getInt("id") != me.getInt("id"))
            {
                removeWhere(data.getJSONArray("friendships"), "friend_id", player.getInt("id"), me.getInt("id"));
                data.getJSONArray("friendships").put(new JSONObject().put("player_id", me.getInt("id"))
                        .put("friend_id", player.getInt("id")).put("active", true));
                return account(me);
            }
        }
        return error("join_player_code", "matches no player");
    }

    private JSONArray friendships(JSONObject me) throws JSONException
    {
        JSONArray friends = new JSONArray();
        for (JSONObject friendship : each(data.getJSONArray("friendships")))
        {
            if (friendship.getInt("player_id") == me.getInt("id"))
            {
                JSONObject friend = player(friendship.getInt("friend_id"));
                friends.put(new JSONObject().put("id", friend.getInt("id")).put("email", friend.getString("email"))
                        .put("first_name", friend.getString("first_name")).put("last_name", friend.getString("last_name"))
                        .put("picture", picture("mobthumb", playerImage(friend))).put("name", name(friend))
                        .put("code", friend.getString("code"))
                        .put("skill_levels", new JSONObject().put("official_level", officialLevel(friend)))
                        .put("total_points", points(friend, 0)).put("total_points_for_week", points(friend, 7))
                        .put("total_points_for_month", points(friend, 30)).put("friendship_active", friendship.getBoolean("active")));
            }
        }
        return friends;
    }

    private JSONObject team(int id) throws JSONException
    {
        JSONObject team = find("teams", id);
        if (team == null)
        {
            return null;
        }
        int points = 0;
        double level = 0;
        for (JSONObject member : members(id))
        {
            points += points(member, 0);
            level += officialLevel(member) / members(id).length;
        }
        return new JSONObject().put("id", id).put("code", team.getString("code")).put("display_name", team.getString("display_name"))
                .put("total_points", points).put("skill_levels", new JSONObject().put("official_level", Math.round(level * 10) / 10.0))
                .put("current_subscription", subscriptions.containsKey(id) ? new JSONObject().put("id", subscriptions.get(id)) : JSONObject.NULL);
    }

    private JSONObject leave(JSONObject me, JSONObject team) throws JSONException
    {
        JSONArray teamIds = me.getJSONArray("team_ids");
        if (team == null || !contains(teamIds, team.getInt("id")))
        {
            return error("code", "matches none of your teams");
        }
        for (int i = 0; i < teamIds.length(); i++)
        {
            if (teamIds.getInt(i) == team.getInt("id"))
            {
                teamIds.remove(i);
                break;
            }
        }
        if (me.getInt("current_team") == team.getInt("id"))
        {
            me.put("current_team", teamIds.length() > 0 ? teamIds.getInt(0) : -1);
        }
        return new JSONObject().put("groupable_id", team.getInt("id"));
    }

    private JSONObject levels(JSONObject me, Map<String, String> params) throws JSONException
    {
        JSONArray levels = new JSONArray();
        if (params.containsKey("high_scores"))
        {
            for (JSONObject skill : each(data.getJSONArray("skills")))
            {
                int high = highScore(me, skill.getInt("id"));
                levels.put(levelRow(me, level(high, skill, me.getString("gender")), skill).put("high_score", high));
            }
        }
        else
        {
            JSONObject[] players = params.containsKey("team_id") ? members(Integer.parseInt(params.get("team_id"))) : each(data.getJSONArray("players"));
            for (JSONObject player : players)
            {
                if (params.containsKey("skill_id"))
                {
                    JSONObject skill = skill(Integer.parseInt(params.get("skill_id")));
                    int high = highScore(player, skill.getInt("id"));
                    levels.put(levelRow(player, level(high, skill, player.getString("gender")), skill).put("high_score", high));
                }
                else
                {
                    levels.put(levelRow(player, officialLevel(player), null));
                }
            }
        }
        return new JSONObject().put("levels", levels);
    }

    private JSONObject levelRow(JSONObject player, double level, JSONObject skill) throws JSONException
    {
        return new JSONObject().put("level", level).put("player_id", player.getInt("id")).put("player_image", playerImage(player))
                .put("player_name", name(player)).put("skill_id", skill == null ? -1 : skill.getInt("id"))
                .put("skill_name", skill == null ? "Overall" : skill.getString("display_name"));
    }

    /** Each skill's standard score for the gender, at the oldest listed age the birth year reaches. */
    private JSONArray standards(Map<String, String> params) throws JSONException
    {
        String gender = Boolean.parseBoolean(params.get("gender")) ? "male" : "female";
        int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(params.get("dob"));
        JSONArray standards = new JSONArray();
        for (JSONObject skill : each(data.getJSONArray("skills")))
        {
            JSONArray byAge = skill.getJSONObject("standards").getJSONArray(gender);
            int score = byAge.getJSONArray(0).getInt(1);
            for (int i = 0; i < byAge.length(); i++)
            {
                if (byAge.getJSONArray(i).getInt(0) <= age)
                {
                    score = byAge.getJSONArray(i).getInt(1);
                }
            }
            standards.put(new JSONObject().put("skill_id", skill.getInt("id")).put("score", score)
                    .put("level", level(score, skill, gender)));
        }
        return standards;
    }

    private JSONArray leaderboards(Map<String, String> params) throws JSONException
    {
        int days = "month".equals(params.get("range")) ? 30 : "week".equals(params.get("range")) ? 7 : 0;
        JSONObject[] players = params.containsKey("team_id") ? members(Integer.parseInt(params.get("team_id"))) : each(data.getJSONArray("players"));
        JSONArray rows = new JSONArray();
        for (JSONObject player : players)
        {
            rows.put(new JSONObject().put("user_image", playerImage(player)).put("name", name(player)).put("points", points(player, days)));
        }
        return rows;
    }

    // ---- feed, likes and comments ----

    private JSONArray feed(JSONObject me, Map<String, String> params) throws JSONException
    {
        int limit = Integer.parseInt(params.get("limit"));
        long startId = params.containsKey("start_id") ? Long.parseLong(params.get("start_id")) : Long.MAX_VALUE;
        long endId = params.containsKey("end_id") ? Long.parseLong(params.get("end_id")) : Long.MIN_VALUE;
        JSONArray items = new JSONArray();
        JSONArray activities = data.getJSONArray("activities");
        for (int i = activities.length() - 1; i >= 0 && items.length() < limit; i--)
        {
            JSONObject activity = activities.getJSONObject(i);
            int id = activity.getInt("id");
            if (activity.getInt("team_id") == me.getInt("current_team") && id < startId && id > endId)
            {
                items.put(feedItem(activity, me));
            }
        }
        return items;
    }

    private JSONObject feedItem(JSONObject activity, JSONObject me) throws JSONException
    {
        if (activity == null)
        {
            return null;
        }
        int id = activity.getInt("id");
        int likes = 0;
        boolean liked = false;
        for (JSONObject like : each(data.getJSONArray("likes")))
        {
            if (like.getInt("activity_id") == id)
            {
                likes++;
                liked |= like.getInt("player_id") == me.getInt("id");
            }
        }
        JSONObject player = player(activity.getInt("player_id"));
        JSONObject desc = activitydescOf(activity);
        return new JSONObject().put("id", id).put("created_at", activity.getString("created_at")).put("user_name", name(player))
                .put("user_image", playerImage(player))
                .put("image", new JSONObject().put("image", new JSONObject().put("url", activity.has("image") ? baseUrl() + activity.getString("image") : JSONObject.NULL)))
                .put("description", activity.getString("description")).put("points", desc.getInt("default_points"))
                .put("category", desc.getString("internal_name")).put("likes_count", likes)
                .put("comments_count", commentsOf(id).length()).put("user_liked", liked).put("activitydesc_id", desc.getInt("id"));
    }

    private JSONArray commentsOf(int activityId) throws JSONException
    {
        JSONArray comments = new JSONArray();
        for (JSONObject comment : each(data.getJSONArray("comments")))
        {
            if (comment.getInt("activity_id") == activityId)
            {
                JSONObject author = player(comment.getInt("player_id"));
                comments.put(new JSONObject().put("creatable_name", name(author)).put("content", comment.getString("content"))
                        .put("creatable_photo", picture("mob_feed_thumb", playerImage(author))).put("created_at", comment.getString("created_at")));
            }
        }
        return comments;
    }

    private JSONObject activityWithComments(JSONObject activity, JSONObject me) throws JSONException
    {
        JSONObject item = feedItem(activity, me);
        return item == null ? null : item.put("comments", commentsOf(activity.getInt("id")));
    }

    private JSONObject postActivity(JSONObject me, Map<String, String> params) throws JSONException
    {
        JSONObject activity = new JSONObject().put("id", nextId++).put("player_id", Integer.parseInt(params.get("activity[player_id]")))
                .put("team_id", params.containsKey("activity[groupable_id]") ? Integer.parseInt(params.get("activity[groupable_id]")) : -1)
                .put("activitydesc_id", Integer.parseInt(params.get("activity[activitydesc_id]")))
                .put("description", params.get("activity[description]")).put("created_at", date(System.currentTimeMillis()));
        if (activitydescOf(activity) == null)
        {
            return error("activitydesc_id", "matches no activity");
        }
        if (params.containsKey("activity[image][file]"))
        {
            String name = "images/activity-" + activity.getInt("id") + ".jpg";
            images.put(name, Base64.getMimeDecoder().decode(params.get("activity[image][file]")));
            activity.put("image", name);
        }
        data.getJSONArray("activities").put(activity);
        return feedItem(activity, me);
    }

    private JSONArray videos(JSONObject me, Map<String, String> params) throws JSONException
    {
        JSONArray videos = new JSONArray();
        for (JSONObject video : each(data.getJSONArray("videos")))
        {
            if (video.getString("skill_topic").equals(params.get("skill_topic"))
                    || String.valueOf(video.getInt("skill_id")).equals(params.get("challenge_skill_id")))
            {
                videos.put(new JSONObject(video.toString()).put("video_url", baseUrl() + video.getString("video_url")));
            }
        }
        return videos;
    }

    private JSONObject activitydesc(JSONObject desc) throws JSONException
    {
        JSONObject answer = new JSONObject(desc.toString());
        answer.put("start_date", date(System.currentTimeMillis())).put("end_date", date(System.currentTimeMillis() + DAY))
                .put("image", new JSONObject().put("image", new JSONObject().put("url", imageUrl("activitydesc-" + desc.getInt("id")))))
                .put("timer_video_link", desc.has("timer_video_link") ? desc.getString("timer_video_link") : JSONObject.NULL)
                .put("video_url", desc.has("video_url") ? baseUrl() + desc.getString("video_url") : JSONObject.NULL)
                .put("badge_id", desc.getInt("id"));
        return answer;
    }

    // ---- lookups ----

    private JSONObject player(int id) throws JSONException
    {
        return find("players", id);
    }

    private JSONObject skill(int id) throws JSONException
    {
        return find("skills", id);
    }

    private JSONObject activitydescOf(JSONObject activity) throws JSONException
    {
        return find("activitydescs", activity.getInt("activitydesc_id"));
    }

    private JSONObject teamByCode(String code) throws JSONException
    {
        for (JSONObject team : each(data.getJSONArray("teams")))
        {
            if (team.getString("code").equalsIgnoreCase(code))
            {
                return team;
            }
        }
        return null;
    }

    private JSONObject[] members(int teamId) throws JSONException
    {
        JSONArray members = new JSONArray();
        for (JSONObject player : each(data.getJSONArray("players")))
        {
            if (contains(player.getJSONArray("team_ids"), teamId))
            {
                members.put(player);
            }
        }
        return each(members);
    }

    private JSONArray mine(String list, JSONObject player) throws JSONException
    {
        JSONArray items = new JSONArray();
        for (JSONObject item : each(data.getJSONArray(list)))
        {
            if (item.getInt("player_id") == player.getInt("id"))
            {
                items.put(item);
            }
        }
        return items;
    }

    private JSONObject find(String list, int id) throws JSONException
    {
        for (JSONObject item : each(data.getJSONArray(list)))
        {
            if (item.getInt("id") == id)
            {
                return item;
            }
        }
        return null;
    }

    private static JSONObject[] each(JSONArray array) throws JSONException
    {
        JSONObject[] items = new JSONObject[array.length()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = array.getJSONObject(i);
        }
        return items;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException
    {
        for (int i = 0; i < array.length(); i++)
        {
            if (array.getInt(i) == value)
            {
                return true;
            }
        }
        return false;
    }

    private static void removeWhere(JSONArray array, String key, int value, int playerId) throws JSONException
    {
        for (int i = array.length() - 1; i >= 0; i--)
        {
            JSONObject item = array.getJSONObject(i);
            if (item.getInt(key) == value && item.getInt("player_id") == playerId)
            {
                array.remove(i);
            }
        }
    }

    private static String name(JSONObject player) throws JSONException
    {
        return player.getString("first_name") + " " + player.getString("last_name");
    }

    private String playerImage(JSONObject player) throws JSONException
    {
        return player.has("picture_url") ? player.getString("picture_url") : imageUrl("player-" + player.getInt("id"));
    }

    private String imageUrl(String name)
    {
        return baseUrl() + "images/" + name + ".png";
    }

    private static JSONObject picture(String size, String url) throws JSONException
    {
        return new JSONObject().put("picture", new JSONObject().put(size, new JSONObject().put("url", url)));
    }

    private static JSONObject error(String field, String message) throws JSONException
    {
        return new JSONObject().put("errors", new JSONObject().put(field, new JSONArray().put(message)));
    }

    // ---- HTTP and dates ----

    private static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String date(long millis)
    {
        return format().format(new Date(millis));
    }

    static long time(String date)
    {
        try
        {
            return format().parse(date).getTime();
        }
        catch (java.text.ParseException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> parse(String form) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty())
        {
            for (String pair : form.split("&"))
            {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("X-CSRF-Token", token);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
