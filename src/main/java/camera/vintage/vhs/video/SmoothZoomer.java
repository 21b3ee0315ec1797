/*
 * Moves a camera to a target zoom level, animated when the camera supports smooth zoom and in one
 * step otherwise. It then runs an optional end action once the camera reports that the zoom
 * stopped.
 */
package camera.vintage.vhs.video;

import android.hardware.Camera;

public final class SmoothZoomer implements Camera.OnZoomChangeListener {

    private Camera camera;
    private int targetZoom;
    private Runnable endAction = null;
    private Camera.OnZoomChangeListener zoomDelegate = null;

    public SmoothZoomer(Camera camera, int targetZoom) {
        this.camera = camera;
        this.targetZoom = targetZoom;
    }

    /**
     * Returns this so it can be chained before start. It must be set before start, because in the
     * one-step case the zoom finishes inside start.
     */
    public SmoothZoomer setOnEndAction(Runnable endAction) {
        this.endAction = endAction;
        return this;
    }

    public void start() {

        Camera.Parameters params = camera.getParameters();
        if (params.isSmoothZoomSupported()) {
            camera.setZoomChangeListener(this);
            camera.startSmoothZoom(targetZoom);
        } else {

            params.setZoom(targetZoom);
            camera.setParameters(params);
            // Reporting a stopped change directly means the end action runs before start returns.
            onZoomChange(targetZoom, true, camera);
        }
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {

        if (zoomDelegate != null) zoomDelegate.onZoomChange(zoomValue, stopped, camera);
        if (stopped) if (endAction != null) endAction.run();
    }
}
