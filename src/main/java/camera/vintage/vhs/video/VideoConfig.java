/*
 * Holds fixed video encoding settings and the display size in one process-wide instance. It is
 * created with double-checked locking on a volatile field, so concurrent first calls build only
 * one object.
 */
package camera.vintage.vhs.video;

import android.hardware.Camera;

import camera.vintage.vhs.video.utils.Paths;

public class VideoConfig {

    private static volatile VideoConfig instance = null;
    private static final Object lock = new Object();

    private final boolean debug = false;
    private final String paramTag = "VideoParam";
    private final int width = 640;
    private final int height = 480;
    private final int frameRate = 30;
    private final String mimeType = "video/avc";
    /**
     * 6 × 1048576 = 6,291,456.
     */
    private final int videoBitrate = 6 * 1048576;
    private final int keyFrameInterval = 5;
    private int displayWidth;
    private int displayHeight;
    /**
     * Built when the instance is created, from Paths.videoDir as it is at that moment.
     */
    private String outputPath = Paths.videoDir + "tempV.mp4";
    public int bitrate = 6 * 1048576;
    public final int frameInterval = 5;
    public String outputFile;

    private VideoConfig() {
        outputFile = outputPath;

        int numberOfCameras = Camera.getNumberOfCameras();
        // Throwing here leaves instance null, so on a device without cameras every getInstance
        // call throws UnsupportedOperationException again.
        if (numberOfCameras < 1)
            throw new UnsupportedOperationException("No camera");
    }

    public static VideoConfig getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new VideoConfig();
            }
        }
        return instance;
    }


    /**
     * The display size stays 0 until these setters are called.
     */
    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }
}
