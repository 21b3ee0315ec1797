/*
 * A lazily created shared instance holding the preview aspect ratio and orientation matrix, plus
 * zoom (default 1) and camera id (default 0). The arrays are final but filled in place, and
 * DisplayMediaGLSV reads them during drawing.
 */
package camera.vintage.vhs.video;

public class RenderSettings {
    private static RenderSettings instance;
    public final float[] aspectRatio = new float[2];
    public final float[] orientationMatrix = new float[16];
    private int zoom = 1;
    private int cameraId = 0;

    private RenderSettings() {

    }

    public static RenderSettings getInstance() {
        if (instance == null)
            instance = new RenderSettings();
        return instance;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

}
