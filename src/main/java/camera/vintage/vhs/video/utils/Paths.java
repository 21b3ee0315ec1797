/*
 * Builds the app's storage layout under the external storage root: an app folder with image and
 * video subfolders, plus a temporary audio file in the video folder.
 */
package camera.vintage.vhs.video.utils;

import android.os.Environment;

public class Paths {
    public static final String storageRoot = Environment.getExternalStorageDirectory() + "";
    public static final String appDir = storageRoot + "/SVintageCamera/";
    public static final String imageDir = appDir + "vintage_images/";
    public static final String videoDir = appDir + "vintage_videos/";
    public static final String tempAudioPath = videoDir + "tempA.m4a";
}
