/*
 * Opens an Android camera off the UI thread and streams its preview into a SurfaceTexture supplied
 * by the GL view. A surface change starts a PreviewStartTask. That task opens and configures the
 * camera in the background. Then, on the UI thread, it picks a preview size, writes aspect-ratio
 * data into the shared RenderSettings, starts the preview and reports the result to the
 * PreviewListener. The holder must arrive through surfaceCreated and the texture through onFrame
 * before the task finishes. release and restartCamera tear the camera down and reset the flags,
 * which lets the next task repeat the whole setup.
 */
package camera.vintage.vhs.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class CameraController implements SurfaceHolder.Callback, CameraPreviewGLSV.FrameTextureListener {

    /**
     * Camera index taken from the settings; with two or more cameras, openCamera treats 1 as a
     * request for the front camera.
     */
    private int cameraId;
    private int zoom;
    private int maxZoom;
    private Context context;
    /**
     * Written by the background task and read in onPostExecute to choose between the started and
     * failed paths.
     */
    private boolean cameraOpened;
    private Camera camera;
    private PreviewListener listener;
    /**
     * Parameters cached from the last open or preview configuration; focusAt and zoomTo read and
     * write this cache instead of querying the camera again.
     */
    private Camera.Parameters parameters;
    private RenderSettings settings;
    /**
     * Stays non-null while a start is pending or a camera is open, which stops surfaceChanged from
     * launching a second task.
     */
    private PreviewStartTask previewTask;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private SurfaceHolder surfaceHolder = null;
    private boolean previewing = false;
    /**
     * Set once a preview size has been chosen for the open camera; release clears it so the next
     * open picks a size again.
     */
    private boolean previewSizeSet = false;
    private SurfaceTexture surfaceTexture;

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Only a successful focus pass started by focusAt is cancelled; a failed one is left
            // as the camera reported it.
            if (success) {
                CameraController.this.camera.cancelAutoFocus();
            }
        }
    };


    public CameraController(Context context, RenderSettings settings) {
        this.context = context;
        maxZoom = 0;
        this.settings = settings;
        // zoom is restored from the settings, which zoomTo writes back.
        cameraId = settings.getCameraId();
        zoom = settings.getZoom();

    }

    /**
     * Returns false without opening anything for a negative id. It also returns false when any
     * step throws, since every exception is caught and printed.
     */
    private boolean openCamera(int cameraId) {
        boolean isOpened = false;
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            if (cameraId >= 0) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                // With two or more cameras, the facing constant itself is passed as the camera
                // index, so id 1 opens index CAMERA_FACING_FRONT and any other id opens index
                // CAMERA_FACING_BACK.
                if (numberOfCameras >= 2) {
                    // open the back/front camera depending on the request
                    if (cameraId == 1) {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    } else {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                } else {
                    // only one camera available
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(cameraId);
                    } else {
                        // Camera.open() with no argument opens the first back-facing camera and
                        // returns null when there is none, which the check below turns into a
                        // failure.
                        camera = Camera.open();
                    }
                }
                if (camera == null) {
                    throw new RuntimeException("Unable to open camera");
                }

                // get the camera parameters
                parameters = camera.getParameters();
                parameters.setRotation(0);
                //zoom
                if (parameters.isZoomSupported()) {
                    // The zoom restored from the settings is applied before the first preview, so
                    // the view starts at the saved level.
                    parameters.setZoom(zoom);
                }

                // The first supported mode wins, in this order: continuous picture, continuous
                // video, single auto, fixed.
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else {
                    Log.i("CamFrameProcess", "Camera does not support autofocus");
                }

                // write configurations to the camera
                camera.setParameters(parameters);

                isOpened = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOpened;
    }


    /**
     * Binds the camera output to the texture and, once per open, picks the preview size and
     * derives the shader aspect ratio from it. Does nothing unless a camera is open and the stored
     * holder has a surface.
     */
    private void configurePreview(SurfaceTexture surfaceTexture) {
        if (camera != null && surfaceHolder.getSurface() != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (Throwable ex) {
                Log.e("PreviewDemo-surfaceCallback", "Exception in setPreviewDisplay()", ex);
            }

            if (!previewSizeSet) {
                parameters = camera.getParameters();

                Camera.Size size = chooseOptimalPreviewSize(parameters);
                int previewWidth = size.width;
                int previewHeight = size.height;
                Log.d("CamFrameProcess", size.width + "-" + size.height);
                parameters.setPreviewSize(previewWidth, previewHeight);
                camera.setParameters(parameters);

                if (settings != null) {
                    // Sets the orientation matrix to a zero-degree rotation about the z axis,
                    // which is the identity.
                    Matrix.setRotateM(settings.orientationMatrix, 0, 0, 0, 0f, 1.0f);
                    // Each factor is the shorter side divided by that side; a 640x480 preview
                    // gives 480/640 = 0.75 and 480/480 = 1.0.
                    settings.aspectRatio[0] = (float) Math.min(previewWidth, previewHeight) / previewWidth;
                    settings.aspectRatio[1] = (float) Math.min(previewWidth, previewHeight) / previewHeight;

                }
                previewSizeSet = true;
            }
        }
    }

    /**
     * Starting depends on configurePreview having set a size during this same open.
     */
    private void startPreviewIfReady() {
        if (previewSizeSet && camera != null) {

            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Stops the preview only if it was started, then frees the camera. The flags and pending task
     * are reset only when a camera was held, so a call with no camera changes nothing.
     */
    public void release() {

        if (camera != null) {
            if (previewing)
                camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
            previewSizeSet = false;
            previewTask = null;
        }

    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Further size changes are ignored while a task exists, so each task opens the camera at
        // most once.
        if (previewTask == null) {
            previewTask = new PreviewStartTask();
            previewTask.execute();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }


    // largest supported preview size with a 4:3 aspect ratio, else the camera's current one
    private Camera.Size chooseOptimalPreviewSize(Camera.Parameters parameters) {
        Camera.Size selectedSize = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // The exact double comparison accepts sizes whose division rounds to the same value as
            // 4.0/3, such as 640x480 or 1280x960, and rejects 1280x720; among the matches the
            // widest wins.
            if ((double) size.width / size.height == 4.0 / 3
                    && (selectedSize == null || size.width > selectedSize.width)) {
                selectedSize = size;
            }
        }

        // Falls back to the current preview size when no supported size is 4:3.
        return selectedSize != null ? selectedSize : parameters.getPreviewSize();
    }


    private class PreviewStartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread; the result reaches onPostExecute through the
            // cameraOpened field.
            cameraOpened = openCamera(cameraId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (cameraOpened) {
                // Runs on the UI thread; any running preview is stopped first so configurePreview
                // can change its size.
                if (previewing) {
                    camera.stopPreview();
                    previewing = false;
                }

                // Uses the texture most recently delivered through onFrame.
                configurePreview(surfaceTexture);
                startPreviewIfReady();
                if (listener != null)
                    listener.onPreviewStarted();
            } else {
                // A failed open leaves no task behind, so the next surface change or restart
                // tries again.
                previewTask = null;
                if (listener != null)
                    listener.onPreviewFailed();
            }
        }
    }

    /**
     * Called on the UI thread from onPostExecute after each start attempt.
     */
    public interface PreviewListener {
        void onPreviewStarted();

        void onPreviewFailed();
    }

    @Override
    public void onFrame(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Takes effect on the next open, for example through restartCamera.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Queries the platform on every call.
     */
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * release clears the task only when a camera was open, so a restart issued while an earlier
     * task is still opening starts nothing new.
     */
    public void restartCamera() {
        release();

        if (previewTask == null) {
            previewTask = new PreviewStartTask();
            previewTask.execute();
        }
    }

    /**
     * The rect uses camera area coordinates, -1000 to 1000 on both axes, and 1000 is the highest
     * weight Camera.Area allows. The cached parameters are reused with zoom set from the field, so
     * the written parameters carry the current level. Any failure, including having no open
     * camera, is logged and ignored.
     */
    @TargetApi(14)
    public void focusAt(Rect rect) {
        Log.i("CamFrameProcess", "TouchFocus");
        try {
            List<Camera.Area> focusList = new ArrayList<>();
            Camera.Area focusArea = new Camera.Area(rect, 1000);
            focusList.add(focusArea);

            parameters.setFocusAreas(focusList);
            parameters.setMeteringAreas(focusList);
            parameters.setZoom(zoom);
            camera.setParameters(parameters);

            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("CamFrameProcess", "Unable to autofocus");
        }

    }


    /**
     * Returns null when zoom is unsupported or value is outside 0..maxZoom; otherwise nothing
     * moves until start() is called on the result. The new level is saved in the settings.
     */
    public SmoothZoomer zoomTo(int value) {
        // maxZoom is refreshed from the cached parameters on each call; with a maximum of 30,
        // zoomTo(31) returns null and leaves the saved zoom unchanged.
        if (parameters.isZoomSupported()) {
            maxZoom = parameters.getMaxZoom();
            if (value >= 0 && value <= maxZoom) {
                zoom = value;
                settings.setZoom(zoom);
                return new SmoothZoomer(camera, value);
            }
        }
        return null;

    }

    public void setPreviewListener(PreviewListener previewListener) {
        this.listener = previewListener;
    }
}
