/*
 * Parses the blog-videos and quotes JSON into Group, Video and Quote objects. It builds the
 * viewed-video list by checking records from global.blogVideosDatabase against the current groups.
 * Parsing stops at the first JSON error but keeps the groups already added, so callers may receive
 * a partial list. Viewed records whose group id is absent from the groups are dropped, so they are
 * never counted.
 */
package com.raltarex.blogvideos;

import android.content.Context;

import com.selnerix.Debug;
import com.raltarex.RemoteConfigOrFileAsset;
import com.torrazo.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonManipulation {
    /**
     * Marker id for the quote group the fragment inserts; getListOfViewedVideos skips any group
     * carrying it.
     */
    public static String groupIdForShowingQuotes = "Special group id for showing quote";

    /**
     * Requires baseVideoUrl, baseThumbnailUrl and groups at the top level. Each group needs index,
     * title, id and videos; each video needs index, title, thumbnail and link. Each object is
     * added to the list before its fields are read, so a missing field leaves a half-filled group
     * or video at the end.
     */
    static ArrayList<Group> getGroups(String jsonString)  {
        ArrayList<Group> groups = new ArrayList<Group>();

        try {
            JSONObject obj = new JSONObject(jsonString);
            String baseVideoUrl = obj.getString("baseVideoUrl");
            String baseThumbnailUrl = obj.getString("baseThumbnailUrl");
            JSONArray arrayGroups = obj.getJSONArray("groups");
            for (int i = 0; i < arrayGroups.length(); i++) {
                JSONObject elementGroup = arrayGroups.getJSONObject(i);
                Group group = new Group();
                groups.add(group);

                group.index = elementGroup.getInt("index");
                group.title = elementGroup.getString("title");
                group.id = elementGroup.getString("id");
                group.thumbnail = getStringOrEmpty(elementGroup, "thumbnail");

                JSONArray arrayVideos = elementGroup.getJSONArray("videos");
                for (int j = 0; j < arrayVideos.length(); j++) {
                    JSONObject elementVideo = arrayVideos.getJSONObject(j);
                    Video video = new Video();
                    group.videos.add(video);

                    video.index = elementVideo.getInt("index");
                    video.id = getStringOrEmpty(elementVideo, "id");
                    video.title = elementVideo.getString("title");
                    video.description = getStringOrEmpty(elementVideo, "description");
                    video.length = getStringOrEmpty(elementVideo, "length");
                    video.thumbnail = elementVideo.getString("thumbnail");
                    // A value without "tp:" (which http: and https: both contain) is treated as
                    // relative: "a.jpg" becomes baseThumbnailUrl + "a.jpg".
                    if (video.thumbnail.contains("tp:") == false) {
                        video.thumbnail = baseThumbnailUrl + video.thumbnail;
                    }
                    video.link = elementVideo.getString("link");
                    if (video.link.contains("tp:") == false) {
                        video.link = baseVideoUrl + video.link;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return groups;
    }

    /**
     * A missing text or author becomes an empty string; bad JSON or a missing quotes array yields
     * the quotes parsed so far, which may be none.
     */
    public static ArrayList<Quote> getQuotes(String jsonString)  {
        ArrayList<Quote> quotes = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(jsonString);
            JSONArray arrayQuotes = obj.getJSONArray("quotes");
            for (int i = 0; i < arrayQuotes.length(); i++) {
                JSONObject arrayQuotesObject = arrayQuotes.getJSONObject(i);
                Quote quote = new Quote();
                quotes.add(quote);

                quote.text = getStringOrEmpty(arrayQuotesObject, "text");
                quote.author = getStringOrEmpty(arrayQuotesObject, "author");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return quotes;
    }

    /**
     * Returns "" when the key is absent or reading it throws; callers use it for optional fields.
     */
    private static String getStringOrEmpty(JSONObject json, String param) {
        String specification = "";
        try {
            if (json.has(param) == true) {
                specification = json.getString(param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return specification;
    }

    static String getGroupsAsString(Context context) {
        String jsonBlogVideos = RemoteConfigOrFileAsset.getJsonFromRemoteOrFallbackFile(context, "DEX_BLOG_VIDEOS_CONFIG", "remote_config_blogvideos.json");
        return jsonBlogVideos;
    }

    /**
     * When groups is null, parses the config again to get them. Each database record is kept only
     * if its groupId matches a real group. Example: records for groups "a" and "z", with only "a"
     * in the config, give one entry.
     */
    public static ArrayList<GroupIdVideoIndex> getListOfViewedVideos(Context context, Global global, ArrayList<Group> groups) {
        ArrayList<GroupIdVideoIndex> listOfViewedVideos = new ArrayList<>();

        try {
            if (groups == null) {
                groups = JsonManipulation.getGroups(getGroupsAsString(context));
            }
            List<Map<String, Object>> listJson = global.blogVideosDatabase.getVideosViewed();
            if (listJson == null || listJson.size() == 0) {
                return listOfViewedVideos;
            }

            for (Map<String, Object> map : listJson) {
                String groupId = (String)(map.get("groupId"));
                // The value must be a Long; any other type throws ClassCastException, which the
                // catch below handles by returning the entries gathered so far.
                long videoIndex = (long)(map.get("videoIndex"));

                // Check if the video's group still exists
                boolean found = false;
                for (int i = 0; i < groups.size(); i++) {
                    Group group = groups.get(i);

                    // Skips groups without an id and the inserted quote group, so only config
                    // groups can match.
                    if (group.id == null || group.id.equals(groupIdForShowingQuotes) == true) {
                        continue;
                    }

                    if (group.id.equals(groupId)) {
                        found = true;
                        break;
                    }
                }

                if (found == true) {
                    GroupIdVideoIndex viewedVideo = new GroupIdVideoIndex();
                    viewedVideo.groupId = groupId;
                    viewedVideo.videoIndex = videoIndex;
                    listOfViewedVideos.add(viewedVideo);
                }
            }
        } catch (Exception e) {
            Debug.ex(e);
        }

        return listOfViewedVideos;
    }
}
