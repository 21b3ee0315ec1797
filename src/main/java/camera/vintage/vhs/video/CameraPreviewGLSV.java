/*
 * Shows the camera preview on a GLSurfaceView. onSurfaceCreated builds a texture and a
 * SurfaceTexture around it, and that SurfaceTexture's frame callback sets frameAvailable and
 * requests a render. onDrawFrame then latches the frame, draws it through FrameRenderer, reads the
 * result into a Bitmap when the static captureRequested flag is set, and passes the frame to a
 * VideoEncoder if one is attached. Touch input is ignored until setCameraController is called;
 * after that a single tap meters focus on a small square and shows it on a DrawingView for a
 * second, and a two-finger pinch steps the zoom.
 */
package camera.vintage.vhs.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import camera.vintage.vhs.video.customview.DrawingView;
import camera.vintage.vhs.video.encoder.VideoEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraPreviewGLSV extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Shared by every instance. Once set, the next onDrawFrame on the GL thread reads back the
     * drawn frame and clears the flag, so a request waits until the next camera frame triggers a
     * render.
     */
    public static boolean captureRequested = false;
    /**
     * Static, so each constructed view overwrites it with its own context in initGl.
     */
    public static Context appContext;
    private FrameRenderer renderer;
    private SurfaceTexture surfaceTexture;
    /**
     * Filled by SurfaceTexture.getTransformMatrix and kept between draws, so a draw with no new
     * image reuses the last transform; the encoder receives the same array.
     */
    private float[] textureMatrix;
    private int textureId;
    /**
     * Current zoom step, starting at 0 and kept within 0..maxZoom by handlePinchZoom.
     */
    private int zoomLevel;
    private int maxZoom;
    /**
     * Set in onFrameAvailable and consumed in onDrawFrame, which latches at most one image per
     * draw.
     */
    private boolean frameAvailable;
    private PictureListener pictureListener;
    private FrameTextureListener textureListener;
    private Bitmap capturedBitmap;
    /**
     * Finger spacing from the previous two-finger event; handlePinchZoom compares against it to
     * pick the zoom direction.
     */
    private float previousDistance;
    private CameraController cameraController;

    private VideoEncoder videoEncoder;
    private int surfaceWidth;
    private int surfaceHeight;
    private DrawingView drawingView;
    private boolean touchEnabled = false;
    private boolean isDrawingViewSet = true;
    private VideoConfig settings;

    public CameraPreviewGLSV(Context context) {
        super(context);
        // In a layout editor preview no GL setup is done, so the view never renders there.
        if (isInEditMode()) {
            return;
        }
        textureMatrix = new float[16];
        initGl();
    }

    public CameraPreviewGLSV(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        textureMatrix = new float[16];
        initGl();
    }

    private void initGl() {
        appContext = getContext();

        // setEGLContextClientVersion must come before setRenderer, which GLSurfaceView enforces.
        // Preserving the context on pause lets the texture and SurfaceTexture outlive a pause
        // where the device allows it.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // A draw happens only through requestRender in onFrameAvailable, so the preview redraws
        // once per camera frame rather than continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        settings = VideoConfig.getInstance();
    }

    /**
     * Runs on the GL thread through queueEvent, so eglGetCurrentContext returns this renderer's
     * context, which the encoder receives along with the camera texture id. A null encoder simply
     * stops onDrawFrame from feeding frames.
     */
    public void setVideoEncoder(final VideoEncoder encoder) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (encoder != null) {
                        encoder.setEglContext(EGL14.eglGetCurrentContext(), textureId);
                    }
                    videoEncoder = encoder;
                }
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // Surface creation aborts with a RuntimeException when the driver's extension string lacks
        // this name.
        if (!extensions.contains("OES_EGL_image_external"))
            throw new RuntimeException("This system does not support OES_EGL_image_external.");
        GLES20.glClearColor(1.0f, 1.0f, 0.0f, 1.0f);
        synchronized (this) {
            frameAvailable = false;
        }

        // Runs on every new EGL surface, so a fresh texture and SurfaceTexture replace earlier
        // ones. The observer receives the new SurfaceTexture only here, so it has to be registered
        // before the surface is created.
        renderer = new FrameRenderer();
        renderer.init();
        textureId = renderer.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (textureListener != null) {
            textureListener.onFrame(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // VideoConfig gets the surface size as its display size, except when the ratio setting is
        // 43, where 640 by 480 is stored instead. The viewport and captureBitmap still use the
        // real surface size.
        settings.setDisplayWidth(width);
        settings.setDisplayHeight(height);
        if (AppSettings.getInstance().getRatio() == 43) {
            settings.setDisplayWidth(640);
            settings.setDisplayHeight(480);
        }
        surfaceWidth = width;
        surfaceHeight = height;
        renderer.setViewportSize(surfaceWidth, surfaceHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Latches the newest camera image only when one arrived since the last draw; otherwise the
        // previous texture content and matrix are drawn again.
        if (frameAvailable) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
            frameAvailable = false;
        }
        renderer.draw(textureId, textureMatrix);
        // Read back after drawing and before the encoder pass, so the bitmap holds this frame as
        // drawn to the surface. The listener is called on the GL thread.
        if (captureRequested) {
            captureBitmap();
            if (pictureListener != null) {
                pictureListener.onPictureTaken(capturedBitmap);
            }
            captureRequested = false;
        }
        // Drawn after the preview, so an encoder attached through setVideoEncoder receives each
        // shown frame with the same transform.
        synchronized (CameraPreviewGLSV.this) {
            if (videoEncoder != null) {
                videoEncoder.drawFrame(textureMatrix);
            }
        }
    }

    /**
     * Frees the renderer and SurfaceTexture and nulls them, so repeated calls skip them, then
     * deletes textureId even if those were already gone.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        FrameRenderer.deleteTexture(textureId);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The flag is raised before requestRender, so the draw this schedules sees the new frame.
        frameAvailable = true;
        requestRender();
    }

    public void setObserver(FrameTextureListener observer) {
        this.textureListener = observer;
    }

    public void setTakePictureListener(PictureListener pictureListener) {
        this.pictureListener = pictureListener;
    }

    /**
     * Reads the whole surface into a direct buffer of width*height*4 bytes (a 1080x1920 surface
     * needs 8,294,400 bytes), then copies it into an int array of the same pixel count. It must
     * run on the GL thread right after drawing, as onDrawFrame does.
     */
    public void captureBitmap() {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(surfaceWidth * surfaceHeight * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
        int pixelsBuffer[] = new int[surfaceWidth * surfaceHeight];
        byteBuffer.asIntBuffer().get(pixelsBuffer);
        // swap the red and blue channels
        for (int i = 0; i < surfaceWidth * surfaceHeight; ++i) {
            // Bits 0-7 and 16-23 trade places while alpha and green stay put, e.g. 0xFF112233
            // becomes 0xFF332211.
            pixelsBuffer[i] = ((pixelsBuffer[i] & 0xff00ff00)) | ((pixelsBuffer[i] & 0x000000ff) << 16) | ((pixelsBuffer[i] & 0x00ff0000) >> 16);
        }
        Bitmap bitmap;
        // RGB_565 keeps 5, 6 and 5 bits for red, green and blue and no alpha, so setPixels reduces
        // each colour to that precision.
        bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixelsBuffer, 0, surfaceWidth, 0, 0, surfaceWidth, surfaceHeight);
        short sBuffer[] = new short[surfaceWidth * surfaceHeight];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        bitmap.copyPixelsToBuffer(sb);
        capturedBitmap = bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until setCameraController supplies a camera, events are not consumed and reach other
        // views.
        if (!touchEnabled) {
            return false;
        }
        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();
        // With two or more pointers the focus indicator is hidden. A second finger going down
        // records the starting spacing, and later moves cancel autofocus and zoom when the camera
        // supports zoom.
        if (pointerCount > 1) {
            clearFocusArea();
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                previousDistance = getFingerSpacing(event);
            } else if (action == MotionEvent.ACTION_MOVE && cameraController.getCamera().getParameters().isZoomSupported()) {
                cameraController.getCamera().cancelAutoFocus();
                handlePinchZoom(event);
            }
        } else {
            // A single finger acts only on ACTION_DOWN, focusing at the touch point; its moves and
            // lifts are consumed without effect.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    focusAt(event.getX(), event.getY());
                    break;
                default:
                    break;
            }
        }

        // Once touch is enabled every event is consumed, including ones that had no effect.
        return true;
    }

    /**
     * Enables touch handling and reads maxZoom once from the camera parameters, so the
     * controller's camera has to be available when this is called.
     */
    public void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
        touchEnabled = true;
        maxZoom = cameraController.getCamera().getParameters().getMaxZoom();
    }

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    public void setDrawingViewSet(boolean drawingViewSet) {
        this.isDrawingViewSet = drawingViewSet;
    }

    /**
     * Each move event changes zoom by at most one step, whatever the size of the spacing change,
     * clamped to 0..maxZoom. For example, spacing 200 then 230 with zoom 3 and maxZoom 30 gives 4,
     * and equal spacing leaves 3. A zoom starts on every move, and when it ends focus is set at
     * the view centre.
     */
    private void handlePinchZoom(MotionEvent event) {
        float newDist = getFingerSpacing(event);
        if (newDist > previousDistance) {
            if (zoomLevel < maxZoom) {
                zoomLevel++;
            }
        } else if (newDist < previousDistance) {
            if (zoomLevel > 0) {
                zoomLevel--;
            }
        }
        previousDistance = newDist;
        getZoomEffect(zoomLevel).setOnEndAction(new Runnable() {
            @Override
            public void run() {
                focusAt(getWidth() / 2, getHeight() / 2);
            }
        }).start();
    }

    /**
     * Straight-line distance in pixels between pointer 0 and pointer 1.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = MotionEventCompat.getX(event, 0) - MotionEventCompat.getX(event, 1);
        float y = MotionEventCompat.getY(event, 0) - MotionEventCompat.getY(event, 1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Builds a 100 by 100 pixel square around the touch point and maps it into the camera's area
     * space. With a 1000 px wide view and x of 500, left 450 becomes 450*2000/1000-1000 = -100 and
     * right 550 becomes 100; the integer division truncates.
     */
    private void focusAt(float x, float y) {
        Rect focusRect = new Rect((int) (x - 50), (int) (y - 50), (int) (x + 50), (int) (y + 50));
        Point point = new Point((int) x, (int) y);
        // map view coordinates to the camera's -1000..1000 area space, cut to it near the edges
        Rect meteringRect = new Rect(
                (focusRect.left * 2000 / getWidth() - 1000),
                (focusRect.top * 2000 / getHeight() - 1000),
                (focusRect.right * 2000 / getWidth() - 1000),
                (focusRect.bottom * 2000 / getHeight() - 1000));
        // Near an edge the square reaches past the view, giving values beyond plus or minus 1000,
        // which this cuts back.
        meteringRect.intersect(-1000, -1000, 1000, 1000);

        cameraController.focusAt(meteringRect);
        // The indicator appears only when enabled and a view was set. It is cleared after 1000 ms
        // through a Handler bound to the calling thread's looper.
        if (isDrawingViewSet && drawingView != null) {
            drawingView.setFocusState(true, focusRect, point);
            drawingView.invalidate();
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            drawingView.setFocusState(false, new Rect(0, 0, 0, 0), new Point(0, 0));
                            drawingView.invalidate();
                        }
                    }, 1000);
        }
    }

    /**
     * Hides the indicator even when isDrawingViewSet is false.
     */
    private void clearFocusArea() {
        if (drawingView != null) {
            drawingView.setFocusState(false, new Rect(0, 0, 0, 0), new Point(0, 0));
            drawingView.invalidate();
        }
    }

    /**
     * The caller attaches an end action to the returned SmoothZoomer and starts it.
     */
    private SmoothZoomer getZoomEffect(int zoomLevel) {
        return cameraController.zoomTo(zoomLevel);
    }


    /**
     * Called on the GL thread from onDrawFrame with the read-back bitmap.
     */
    public interface PictureListener {
        void onPictureTaken(Bitmap bitmap);
    }

    /**
     * Called from onSurfaceCreated with each newly created SurfaceTexture.
     */
    public interface FrameTextureListener {
        void onFrame(SurfaceTexture surfaceTexture);
    }
}
