package com.obvilor.noodlenews;

import android.app.Activity;

import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;

/**
 * The game's entry point: starts the SDK's session and shows a promotion when the game asks.
 */
public class NoodleNewsClient {

    /** Token that only SDK code holds; internal(key) gives the running client to its holder. */
    static final Object key = new Object();

    private static NoodleNewsBaseClient client;

    public static void start(Activity activity, String platform) {
        client = new NoodleNewsFullClient(activity, platform);
        client.startSession();
    }

    /**
     * Shows the first ready creative of the session's campaigns. Returns false when none is ready.
     */
    public static boolean show(Activity activity) {
        if (client != null) {
            for (Campaign campaign : client.campaigns) {
                for (Creative creative : campaign.creatives) {
                    if (creative.isReady()) {
                        creative.show(activity);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static NoodleNewsBaseClient internal(Object key) {
        return key == NoodleNewsClient.key ? client : null;
    }

    /** Implemented by the game's native code: 0 when the session was parsed, -1 otherwise. */
    static native void nativeInitialized(int result);
}
