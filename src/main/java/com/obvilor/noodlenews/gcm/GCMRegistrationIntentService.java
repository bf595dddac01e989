/*
 * On the IntentService worker thread, getToken fetches a token for the configured sender id. A GET
 * to "register?token=", with the token URL-encoded, then hands it to the server. An IOException
 * from either step is only logged and nothing is retried.
 */
package com.obvilor.noodlenews.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.iid.InstanceID;
import com.obvilor.noodlenews.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Gets a GCM token for the sender id of the settings and registers it with the NoodleNews server.
 */
public class GCMRegistrationIntentService extends IntentService {

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), "GCM");

            URL url = new URL(getString(R.string.noodlenews_server_url) + "register?token=" + Uri.encode(token));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Reading the response code is what sends the request.
            Timber.d("GCM TOKEN REGISTERED " + c.getResponseCode());
            c.disconnect();
        } catch (IOException e) {
            Timber.d("FAILED GCM REGISTRATION " + e.getMessage());
        }
    }
}
