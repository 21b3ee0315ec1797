package camera.vintage.vhs.video;

/**
 * Shared settings read by DisplayMediaGLSV on every frame. The arrays are final, so callers change
 * their contents in place.
 */
public class RenderSettings {
    private static RenderSettings instance;
    public final float[] aspectRatio = new float[2];
    public final float[] orientationMatrix = new float[16];
    private int width = 1;
    private int height = 0;

    private RenderSettings() {

    }

    public static RenderSettings getInstance() {
        if (instance == null)
            instance = new RenderSettings();
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
