/*
 * Keeps a local copy of a remote video in a directory shared by all instances and plays it in a
 * dialog fragment. The constructor looks for a cached file whose name contains the url-hash
 * prefix. If it finds one, a background task rereads the Expires header and renames the file to
 * carry the new expiry; otherwise another task downloads it. Either task sets videoPath, which
 * isReady reports and show passes to VideoFragment. The fragment starts playback once prepared and
 * opens the store when a touch lands on the visible get button.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoCreative extends Creative {
    /**
     * Runs DownloadFile off the main thread; on failure videoPath stays null, so isReady stays
     * false.
     */
    class VideoCachingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            videoPath = DownloadFile();
            return null;
        }
    }

    /**
     * Sends a GET only to read the Expires header, then renames the cached file so its suffix
     * carries the new expiry.
     */
    class VideoExpiryDateUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            //Attempt to update file expiry date
            try {
                HttpURLConnection c = (HttpURLConnection)new URL(videoUrl).openConnection();
                c.setRequestMethod("GET");
                c.connect();

                Date newExpiryDate = getExpiryDate(c);

                c.disconnect();

                File vCache = new File(_videoCacheDir);
                // Stops at the first name containing the prefix, so any older copies with other
                // suffixes are left untouched.
                for (File f: vCache.listFiles()) {
                    if (f.getName().contains(getFileNamePrefix())) {
                        //found existing file
                        if (newExpiryDate != null) {
                            // With prefix "nnvid_42" and an expiry of 1000 ms since the epoch, the
                            // new name is "nnvid_42_1000".
                            File newFile = new File(vCache.getAbsolutePath() + File.separator + getFileName(newExpiryDate));
                            // When a file already has the target name, the rename is skipped and
                            // videoPath still points to that target.
                            if (!newFile.exists()) {
                                f.renameTo(newFile);
                            }

                            videoPath = newFile.getAbsolutePath();
                        }
                        else {
                            // Without an Expires header the file keeps its current name and expiry
                            // suffix.
                            videoPath = f.getAbsolutePath();
                        }

                        break;
                    }
                }
            } catch(IOException e) {
                Log.e(VideoCreative.TAG, "Error updating video file's expiry date, it will keep the old expiry date." + e.toString());

                // On a network error the existing cached copy is still used, so the creative stays
                // playable.
                File vCache = new File(_videoCacheDir);
                for (File f: vCache.listFiles()) {
                    if (f.getName().contains(getFileNamePrefix())) {
                        videoPath = f.getAbsolutePath();

                        break;
                    }
                }
            }
            return null;
        }
    }

    public static class VideoFragment extends VisualCreativeFragment {

        /**
         * Filled from the "video_path" key, which show, onSaveInstanceState and parseBundle all
         * share.
         */
        String path;
        static final int CLOSEBUTTON_MARGIN = 20;

        @Override
        protected void parseBundle(Bundle savedInstanceState) {
            super.parseBundle(savedInstanceState);
            path = savedInstanceState.getString("video_path");
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {

            // A null bundle means first creation; the path then comes from the arguments already
            // parsed in setArguments.
            if (savedInstanceState != null) {
                parseBundle(savedInstanceState);
            }

            int videoViewID = R.id.news_video;
            View content = super.setupDialog(inflater, videoViewID);

            final VideoView videoView = content.findViewById(videoViewID);
            videoView.setVideoURI(Uri.parse(path));
            // Playback starts only once the media player is prepared.
            videoView.setOnPreparedListener(new OnPreparedListener(){
                public void onPrepared(MediaPlayer mp){
                    videoView.start();
                }
            });

            videoView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    //check if a non-video UI element is displaying and the user touched it
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        //see if the user touched the "get the content" button
                        View hit = _dialog.findViewById(R.id.get_button);
                        if(hit != null && hit.getVisibility() == View.VISIBLE) {

                            // The button's bounds start in its own coordinates and are shifted
                            // into the dialog's coordinate space before being tested against the
                            // touch point.
                            Rect r = new Rect(0, 0, hit.getWidth(), hit.getHeight());
                            _dialog.offsetDescendantRectToMyCoords(hit, r);
                            if (r.contains((int)event.getX(), (int)event.getY())) {
                                handled = true;
                                openStore(VideoFragment.this);
                            }
                        }
                    }

                    // Touches that miss the button return false, so the VideoView keeps its
                    // default handling.
                    return handled;
                }
            });

            super.applyBranding(content);
            return content;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Clearing the dim flag leaves the activity behind the video undimmed.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            savedInstanceState.putString("video_path", path);
            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        public void setArguments(Bundle args) {
            // Parsing before the superclass call sets path as soon as arguments arrive, before
            // onCreateView runs.
            parseBundle(args);
            super.setArguments(args);
        }
    }
    public static final String TAG = "[NN]VideoCreative";

    public final String videoUrl;
    /**
     * Static, so it is resolved once from the key of the first creative constructed and reused by
     * every later one.
     */
    private static String _videoCacheDir = null;


    private String videoPath = null;

    private String getFileNamePrefix() {
        Log.d(TAG, "url " + videoUrl + "\n prefix: " + "nnvid_" + videoUrl.hashCode());
        // The name is "nnvid_" plus the URL's hash, e.g. "nnvid_42"; a negative hash gives a name
        // like "nnvid_-42".
        return "nnvid_" + videoUrl.hashCode();
    }

    private String getFileName(Date expiryDate) {
        return getFileNamePrefix() + "_" + expiryDate.getTime();
    }

    @Override
    public boolean isReady() {
        // True once either background task has stored a path.
        return videoPath != null;
    }

    private Date getExpiryDate(HttpURLConnection c) {
        //Try to figure an expiry date based on the HTTP Expires header field
        Date expiryDate = null;
        Map<String, List<String>> headers = c.getHeaderFields();
        // Only the Expires header is read; when it is absent, null is returned and each caller
        // picks its own fallback.
        if (headers.containsKey("Expires")) {
            String expString = c.getHeaderField("Expires");

            // Parses the HTTP date form, e.g. "Sun, 06 Nov 1994 08:49:37 GMT"; a parse failure
            // yields the current time.
            SimpleDateFormat formatter =new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            try {
                expiryDate = formatter.parse(expString);
            } catch (ParseException e) {
                //Error parsing expiry date string, log error and set expiry date to now to force download
                Log.e(TAG, "Error parsing expiry date string (" + expString + ") - video is considered expired as of now");

                expiryDate = new Date();
            }
        }

        return expiryDate;
    }

    private String DownloadFile() {
        HttpURLConnection c = null;
        File targetDownload = null;
        FileOutputStream f = null;
        try {
            c = (HttpURLConnection)new URL(videoUrl).openConnection();
            c.setRequestMethod("GET");
            c.connect();

            Date expiryDate = getExpiryDate(c);

            // Without an Expires header the file is given an expiry one calendar month from now.
            if (expiryDate == null) {
                //Set default expiry date at one month from now
                Calendar deleteCal = Calendar.getInstance();
                deleteCal.setTime(new Date());
                deleteCal.add(Calendar.MONTH, 1);
                expiryDate = deleteCal.getTime();
            }
            targetDownload = new File(_videoCacheDir + File.separator + getFileName(expiryDate));

            // The stream is opened first, so a failed request leaves no empty file in the cache.
            InputStream in = c.getInputStream();
            f = new FileOutputStream(targetDownload);

            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer,0, len1);
            }
            f.close();
            c.disconnect();

            return targetDownload.getAbsolutePath();
        } catch(IOException e){
            Log.e(TAG, "Error downloading video file, it will not be available for use." + e.toString());
            // A partly written file would pass for a cached copy later, so it is removed.
            if (f != null) {
                try { f.close(); } catch(IOException closeError) { }
                // targetDownload is always set before the stream is opened, so it is non-null
                // whenever f is.
                targetDownload.delete();
            }
            if (c != null) {
                c.disconnect();
            }
        }

        // Null is returned when the download fails, so the creative stays not ready.
        return null;

    }

    public VideoCreative(Campaign _campaign, JSONObject _creativeDict) throws JSONException {
        super(Type.VIDEO, _campaign, _creativeDict);

        //Cache the video cache dir once instead of for each object
        if (_videoCacheDir == null) {
            // key comes from the superclass and is used to fetch the cache path from the client
            // instance.
            _videoCacheDir = NoodleNewsClient.internal(key).getVideoCacheDirectoryPath();
        }

        videoUrl = _creativeDict.getString("video_url");

        //attempt to grab the video from the cache on a background thread
        if (_videoCacheDir != null) {
            File f = new File(_videoCacheDir);

            boolean found = false;
            // Only presence matters here; the expiry suffix in the name is ignored.
            for (File vid: f.listFiles()) {
                if (vid.getName().contains(getFileNamePrefix())) {
                    //Found a copy of this video in the cache already (ignore the date suffix)
                    found = true;
                    break;
                }
            }

            // Exactly one background task runs per creative, and either one eventually sets
            // videoPath.
            if (found) {
                //Refresh this video's expiry date
                new VideoExpiryDateUpdateTask().execute();
            }
            else {
                //Video not in cache, attempt to fetch it from the server
                new VideoCachingTask().execute();
            }
        }
        else {
            // Nothing sets videoPath in this case, so isReady keeps returning false.
            Timber.d("The video cache directory could not be found -- video creative will never be downloaded!");
        }
    }

    @Override
    public void show(Activity activity){
        Bundle args = new Bundle();
        // startShow receives the Bundle before video_path is added, and the same Bundle is then
        // filled in and handed to the fragment.
        startShow(activity, args);

        //Append video path to args
        args.putString("video_path", videoPath);

        //Instantiate the fragment
        VideoFragment video = new VideoFragment();
        // setArguments parses the bundle at once, so the fragment knows its path before it is
        // shown.
        video.setArguments(args);

        //Show the dialog
        video.show(activity.getFragmentManager(), "noodlenews_video");
    }
}
