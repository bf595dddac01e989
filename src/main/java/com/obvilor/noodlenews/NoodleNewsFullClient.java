/*
 * Loads the native library as soon as the class loads, then reports the outcome of session start
 * to native code through NoodleNewsClient.nativeInitialized. A parsed response passes its success
 * flag as 0 or -1, and a network error always passes -1. Starting the GCM service launches
 * GCMRegistrationIntentService from the held activity.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.obvilor.noodlenews.gcm.GCMRegistrationIntentService;

import timber.log.Timber;

class NoodleNewsFullClient extends NoodleNewsBaseClient {

    private static final String NATIVE_LIBRARY_NAME = "nativeNoodleNews";

    static {
        // The library must load before any native method such as nativeInitialized is called, so
        // it is done in the static initializer.
        System.loadLibrary(NATIVE_LIBRARY_NAME);
    }

    public NoodleNewsFullClient(Activity activity, String platform) {
        super(activity, platform);
    }

    @Override
    protected void sessionResponseParsed(boolean success) {
        NativeResult result = success ? NativeResult.GOOD : NativeResult.BAD;
        NoodleNewsClient.nativeInitialized(result.getValue());
    }

    @Override
    protected void parseSessionError(VolleyError error) {
        Timber.d("FAILED SESSION START " + error.getMessage());
        NoodleNewsClient.nativeInitialized(NativeResult.BAD.getValue());
    }

    @Override
    protected void startGCMService() {
        Intent intent = new Intent(activity, GCMRegistrationIntentService.class);
        activity.startService(intent);
    }

    /**
     * Maps the session outcome to the integer codes native code receives, with GOOD as 0 and BAD
     * as -1.
     */
    public enum NativeResult {
        GOOD (0),
        BAD (-1);

        private int value;

        NativeResult(int numVal) {
            value = numVal;
        }

        public int getValue() {
            return value;
        }
    }
}
