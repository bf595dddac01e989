/*
 * Robolectric tests run NoodleNewsClient end to end against a NoodleNewsServer on localhost:8089
 * that serves files from src/test/resources. setUp gives each test a fresh activity and server,
 * and tearDown stops the server so the next one can bind the same port. startSession clears the
 * noodlenews.native system property, starts the client and waits until the property is set, then
 * reads it as the session result: "0" when the session was parsed, "-1" otherwise. waitFor idles
 * the main looper between checks, so Volley callbacks posted there run while a test waits.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.VideoView;

import com.google.android.gms.iid.InstanceID;
import com.obvilor.noodlenews.gcm.GCMRegistrationIntentService;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.VideoCreative;
import com.obvilor.noodlenews.server.NoodleNewsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NoodleNewsClientTest {

    private static final String A_URL = "http://localhost:8089/videos/a.mp4";
    private static final String B_URL = "http://localhost:8089/videos/b.mp4";
    /**
     * The epoch milliseconds of the Expires value that setUp gives the server; cached file names
     * end in it.
     */
    private static final long JAN_1_2027 = 1798761600000L;

    private ActivityController<Activity> controller;
    private Activity activity;
    private NoodleNewsServer server;

    @Before
    public void setUp() throws Exception {
        // VideoCreative keeps the cache folder of the first test; each test has a new one.
        Field cacheDir = VideoCreative.class.getDeclaredField("_videoCacheDir");
        cacheDir.setAccessible(true);
        // The field is static, so the receiver is null and the value is reset to null.
        cacheDir.set(null, null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        startServer("src/test/resources/campaigns.json");
        // A fixed Expires value keeps the cached file names predictable.
        server.expires = "Fri, 1 Jan 2027 00:00:00 GMT";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServer(String campaigns) throws Exception {
        // The server binds a fixed port, so the running one must be stopped before another starts,
        // as at 414.
        server = new NoodleNewsServer(Paths.get(campaigns), Paths.get("src/test/resources/videos"));
    }

    private void startSession() throws Exception {
        // Clearing it first makes waitFor see this session's result, not one left over from a
        // previous session.
        System.clearProperty("noodlenews.native");
        NoodleNewsClient.start(activity, "android");
        // Nothing is ready to show before the session has answered.
        assertFalse(NoodleNewsClient.show(activity));
        waitFor(() -> System.getProperty("noodlenews.native") != null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds with 25 ms sleeps, about 5 s in all, after which the assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the videos a and b; the first creative's video is missing. */
    private List<Creative> startVideoSession() throws Exception {
        startSession();
        // Creative 0 has a missing video, while creatives 1 and 2 download a.mp4 and b.mp4.
        List<Creative> creatives = NoodleNewsClient.internal(NoodleNewsClient.key).campaigns.get(0).creatives;
        waitFor(() -> creatives.get(1).isReady() && creatives.get(2).isReady());
        return creatives;
    }

    private Set<String> cachedVideos() {
        return new HashSet<>(Arrays.asList(new File(activity.getCacheDir(), "noodlenews_videos").list()));
    }

    private void assertExpiriesBetween(long from, long to) {
        for (String video : cachedVideos()) {
            // Greedy ".*_" strips up to the last underscore, so "nnvid_123_1798761600000" gives
            // 1798761600000.
            long expiry = Long.parseLong(video.replaceFirst(".*_", ""));
            assertTrue(video, expiry >= from && expiry <= to);
        }
    }

    private Dialog videoDialog(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the pending fragment transaction commit before the lookup by tag.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("noodlenews_video")).getDialog();
    }

    private static void touch(View view, float x, float y) {
        // Sends only an ACTION_DOWN at (x, y), with down and event times 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void sessionReachesNativeCode() throws Exception {
        startSession();
        assertEquals("0", System.getProperty("noodlenews.native"));
    }

    @Test
    public void unparsableSessionReachesNativeCodeAsBad() throws Exception {
        server.stop();
        // A video served as the session body fails JSON parsing, so the result is "-1".
        startServer("src/test/resources/videos/a.mp4");
        startSession();
        assertEquals("-1", System.getProperty("noodlenews.native"));
    }

    @Test
    public void failedSessionRequestReachesNativeCodeAsBad() throws Exception {
        server.stop();
        // With no server listening, the request fails and the error listener gives "-1".
        startSession();
        assertEquals("-1", System.getProperty("noodlenews.native"));
    }

    @Test
    public void startRegistersPushToken() throws Exception {
        startSession();
        Intent intent = shadowOf(activity).getNextStartedService();
        // Robolectric records the started service without running it, so the test runs it here.
        Robolectric.buildService(GCMRegistrationIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> !server.tokens.isEmpty());
        // InstanceID keeps the token in preferences, so this call returns the same token the
        // service sent.
        String token = InstanceID.getInstance(activity).getToken(activity.getString(R.string.gcm_sender_id), "GCM");
        assertEquals(Arrays.asList(token), server.tokens);
    }

    @Test
    public void sessionVideosAreCached() throws Exception {
        // a.mp4 breaks off halfway and creative 0 has no file, so only b.mp4 should end up cached.
        server.cut = "a.mp4";
        startSession();
        List<Creative> creatives = NoodleNewsClient.internal(NoodleNewsClient.key).campaigns.get(0).creatives;
        // The videos are downloaded in turn, on AsyncTask's serial executor.
        waitFor(() -> creatives.get(2).isReady());
        // The missing video and the one broken off halfway stay not ready and leave no file behind.
        assertFalse(creatives.get(0).isReady() || creatives.get(1).isReady());
        assertEquals(new HashSet<>(Arrays.asList("nnvid_" + B_URL.hashCode() + "_" + JAN_1_2027)), cachedVideos());
    }

    @Test
    public void cachedVideoTakesNewExpiry() throws Exception {
        // 24 * 3600 * 1000 = 86,400,000 fits in an int. day is a long, so 32 * day cannot
        // overflow.
        long day = 24 * 3600 * 1000;
        long before = System.currentTimeMillis();
        // Downloaded with no Expires header: one month from now.
        server.expires = null;
        startVideoSession();
        // A window of 28 to 32 days takes in any month length.
        assertExpiriesBetween(before + 28 * day, System.currentTimeMillis() + 32 * day);

        // Cached copies are renamed, not downloaded again; an unparseable Expires header is now.
        server.expires = "soon";
        before = System.currentTimeMillis();
        // A second session on the same activity, with the files of the first still cached.
        startVideoSession();
        // Still two files, because renaming a cached copy adds none.
        assertEquals(2, cachedVideos().size());
        assertExpiriesBetween(before, System.currentTimeMillis());
    }

    @Test
    public void showPlaysReadyVideo() throws Exception {
        startVideoSession();
        // Creative 0 is not ready, so show picks creative 1, whose a.mp4 path is checked below.
        assertTrue(NoodleNewsClient.show(activity));
        Dialog dialog = videoDialog(activity);
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        String path = shadowOf((VideoView) dialog.findViewById(R.id.news_video)).getVideoURIString();
        assertEquals(new File(activity.getCacheDir(), "noodlenews_videos/nnvid_" + A_URL.hashCode() + "_" + JAN_1_2027).getPath(), path);
        // The opaque colour the get button should take from the campaign's brand_color.
        assertEquals(0xFFFF8800, ((ColorDrawable) dialog.findViewById(R.id.get_button).getBackground()).getColor());

        // Recreating the activity checks that the restored dialog plays the same file.
        controller.recreate();
        dialog = videoDialog(controller.get());
        assertEquals(path, shadowOf((VideoView) dialog.findViewById(R.id.news_video)).getVideoURIString());
    }

    @Test
    public void onlyTouchOnGetButtonOpensStore() throws Exception {
        startVideoSession();
        NoodleNewsClient.show(activity);
        Dialog dialog = videoDialog(activity);
        View video = dialog.findViewById(R.id.news_video);
        View button = dialog.findViewById(R.id.get_button);
        touch(video, 1, 1);
        // A touch away from the button starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The touch goes to the same video view but lands at the button's centre, and the store
        // opens as ACTION_VIEW on the campaign's store_url.
        touch(video, button.getLeft() + button.getWidth() / 2, button.getTop() + button.getHeight() / 2);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game", store.getDataString());
    }
}
