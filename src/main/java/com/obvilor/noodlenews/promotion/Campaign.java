/*
 * Reads one entry of the session's "campaigns" array. store_url, brand_color and creatives are
 * required, so a missing one throws JSONException out to the caller. Only creatives of type
 * "video" are built, as VideoCreative, and other types are skipped.
 */
package com.obvilor.noodlenews.promotion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign of the session: its store page, its brand colour and its creatives.
 */
public class Campaign {

    final String storeUrl;
    final String brandColor;
    /**
     * Passed on to each creative as its key.
     */
    final Object key;
    public final List<Creative> creatives = new ArrayList<>();

    public Campaign(JSONObject campaignDict, Object key) throws JSONException {
        this.key = key;
        storeUrl = campaignDict.getString("store_url");
        brandColor = campaignDict.getString("brand_color");

        JSONArray creativeList = campaignDict.getJSONArray("creatives");
        for (int i = 0; i < creativeList.length(); i++) {
            JSONObject creativeDict = creativeList.getJSONObject(i);
            if ("video".equals(creativeDict.getString("type"))) {
                creatives.add(new VideoCreative(this, creativeDict));
            }
        }
    }
}
