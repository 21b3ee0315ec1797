/*
 * Static helpers that share no state, so each one stands alone. They cover writing and indexing
 * files, reading video metadata through MediaMetadataRetriever, formatting durations as text, and
 * checking connectivity. Most failures are caught and printed as a stack trace. Callers then get a
 * fallback such as an empty string, zero or false instead of an exception.
 */
package camera.vintage.vhs.video.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {
    /**
     * Returns fname on success, or an empty string when the file cannot be opened or compress
     * fails. PNG is lossless, so the quality value 100 has no effect.
     */
    public static String saveBitmap(String fname, Bitmap bitmap) {
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(fname);

            // A return inside try still runs the finally block, so the stream is closed on this
            // path too.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fname;
    }

    public static void scanMediaFile(File photo, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // File.delete returns false instead of throwing when the file is missing or cannot be
        // removed.
        return file.delete();
    }

    public static String currentTimestamp() {
        // The fields run from largest to smallest with fixed widths and a 24-hour clock, so string
        // order matches time order; 9:05:07 PM ends in -21-05-07. Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Returns the length in milliseconds, or 0 when the source cannot be opened or has no
     * duration. A null metadata string makes parseLong throw, and the catch turns that into 0.
     */
    public static long getDurationMs(String videoPath) {
        long duration = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release sits in finally, so the retriever is freed after a failure too.
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    public static String formatDuration(long ms) {
        String duration = "";
        // Partial seconds are dropped. Example: 7384500 ms gives sec 7384, then minutes 123 and
        // sec 4, then hours 2 and minutes 3, printed as 02:03:04. 59999 ms gives 00:59.
        int sec = (int) ms / 1000;
        int minutes = 0;
        int hours = 0;
        if (sec >= 60) {
            minutes = sec / 60;
            sec = sec % 60;

            if (minutes >= 60) {
                hours = minutes / 60;
                minutes = minutes % 60;
            }
        }

        // Under an hour the text has two fields (mm:ss), and from an hour up it has three
        // (hh:mm:ss).
        if (hours == 0) {
            duration = String.format("%02d:%02d", minutes, sec);
        } else {
            duration = String.format("%02d:%02d:%02d", hours, minutes, sec);
        }
        return duration;
    }

    /**
     * Returns the frame height in pixels from the metadata, or 0 on any failure. A missing value
     * counts as a failure, because Integer.valueOf(null) throws NumberFormatException.
     */
    public static int getVideoHeight(String videoPath) {
        int size = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            size = Integer.valueOf(height);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Works like getVideoHeight but reads the width key, and returns 0 when the source fails or
     * the value is missing.
     */
    public static int getVideoWidth(String videoPath) {
        int size = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            size = Integer.valueOf(width);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Takes whole seconds. Minutes are split out from 60 seconds, and hours from 60 minutes.
     * Example: 125 gives "02:05", and 3725 gives "01:02:05".
     */
    public static String formatSeconds(int second) {
        String duration = "";
        int sec = second;
        int minutes = 0;
        int hours = 0;
        // Hours are split out only once minutes reach 60, so 3599 stays as 59:59 in the two-field
        // form.
        if (sec >= 60) {
            minutes = sec / 60;
            sec = sec % 60;

            if (minutes >= 60) {
                hours = minutes / 60;
                minutes = minutes % 60;
            }
        }

        if (hours > 0) {
            duration = String.format("%02d:%02d:%02d", hours, minutes, sec);
        } else {
            duration = String.format("%02d:%02d", minutes, sec);
        }
        return duration;
    }

    /**
     * Joins the lines with no separator, since readLine strips line endings. An IOException
     * partway through returns what was read so far. Decoding uses the platform default charset.
     * The reader is not closed, so closing the stream is left to the caller.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * True only when there is an active network that is connected or still connecting. No active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
