package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * One promotion of a campaign. It keeps its campaign's key, which gives it the running client.
 */
public abstract class Creative {

    public enum Type { VIDEO }

    protected final Campaign campaign;
    protected final Object key;

    public Creative(Type type, Campaign campaign, JSONObject creativeDict) {
        this.campaign = campaign;
        this.key = campaign.key;
    }

    public abstract boolean isReady();

    public abstract void show(Activity activity);

    /**
     * Puts what every creative's fragment reads (see VisualCreativeFragment.parseBundle) into args.
     */
    protected void startShow(Activity activity, Bundle args) {
        args.putString("store_url", campaign.storeUrl);
        args.putString("brand_color", campaign.brandColor);
    }

    static void openStore(VisualCreativeFragment fragment) {
        fragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.storeUrl)));
    }
}
