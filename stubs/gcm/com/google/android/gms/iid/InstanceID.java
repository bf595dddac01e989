/*
 * Stand-in for Google Play services' GCM InstanceID, which no registry here serves: it makes a
 * token for this app instance once, keeps it in the app's preferences and gives it on every call.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String name = authorizedEntity + "/" + scope;
        String token = preferences.getString(name, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(name, token).commit();
        }
        return token;
    }
}
