/*
 * Runs a session: startSession calls the subclass's startGCMService first, then sends a Volley GET
 * for "session?platform=" on the configured server URL. A good answer goes to
 * parseSessionResponse, which adds one Campaign per entry of the JSON "campaigns" array to the
 * shared campaigns list and then calls sessionResponseParsed. A failed request goes straight to
 * parseSessionError. NoodleNewsClient.show reads that list to find a ready creative.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obvilor.noodlenews.promotion.Campaign;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the NoodleNews server for a session and parses its campaigns; subclasses report the outcome.
 */
public abstract class NoodleNewsBaseClient {

    protected final Activity activity;
    private final String platform;
    /**
     * Each parse appends to this list and nothing here clears it, so a second startSession on the
     * same instance adds to what is already there.
     */
    final List<Campaign> campaigns = new ArrayList<>();

    public NoodleNewsBaseClient(Activity activity, String platform) {
        this.activity = activity;
        this.platform = platform;
    }

    void startSession() {
        startGCMService();

        String url = activity.getString(R.string.noodlenews_server_url) + "session?platform=" + Uri.encode(platform);
        // Each call makes a new request queue, and Volley posts both listeners to the main thread.
        Volley.newRequestQueue(activity).add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseSessionResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                parseSessionError(error);
            }
        }));
    }

    private void parseSessionResponse(String response) {
        boolean success = true;
        try {
            // Any JSONException ends the loop, whether it comes from here or from a Campaign
            // constructor. Campaigns added before it stay, so a false success can come with a
            // partly filled list.
            JSONArray campaignList = new JSONObject(response).getJSONArray("campaigns");
            for (int i = 0; i < campaignList.length(); i++) {
                campaigns.add(new Campaign(campaignList.getJSONObject(i), NoodleNewsClient.key));
            }
        } catch (JSONException e) {
            success = false;
        }
        sessionResponseParsed(success);
    }

    /**
     * The folder under the app's cache folder that holds the videos, made when missing. Null when
     * it can't be made.
     */
    public String getVideoCacheDirectoryPath() {
        File dir = new File(activity.getCacheDir(), "noodlenews_videos");
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : null;
    }

    protected abstract void sessionResponseParsed(boolean success);

    protected abstract void parseSessionError(VolleyError error);

    protected abstract void startGCMService();
}
