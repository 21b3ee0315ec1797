package camera.vintage.vhs.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import camera.vintage.vhs.video.FrameRenderer;
import camera.vintage.vhs.video.VideoConfig;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes the camera frames, drawn through the film filter, to an H.264 track. Drawing uses an EGL
 * context of its own, shared with the preview's so the camera texture can be read; all EGL and
 * codec work runs on the encoder's thread, never on the preview's GL thread.
 */
public class VideoEncoder extends Recorder {

    private static final String MIME = "video/avc";
    private static final int FRAME_RATE = 30;
    // EGLExt.EGL_RECORDABLE_ANDROID, which the SDK only declares from API 26.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final int SET_UP = 0, DRAW = 1, STOP = 2;

    private final int width, height;
    private final Handler handler;
    private final float[] textureMatrix = new float[16];
    private final AtomicBoolean frameQueued = new AtomicBoolean();
    private volatile long frameTimeNs;
    private volatile boolean started;
    private int textureId;
    private Surface inputSurface;
    // Null until setEglContext has made them on the encoder's thread.
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private FrameRenderer renderer;

    public VideoEncoder(VideoRecorder recorder, Listener listener, int width, int height) {
        super(recorder, listener);
        this.width = width;
        this.height = height;
        HandlerThread thread = new HandlerThread("VideoEncoder");
        thread.start();
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (msg.what == SET_UP) setUpEgl((EGLContext) msg.obj, msg.arg1);
                    else if (msg.what == DRAW) drawOnThread();
                    else stopOnThread();
                } catch (RuntimeException e) {
                    finish(e);
                }
                return true;
            }
        });
    }

    @Override
    void prepare() throws IOException {
        VideoConfig config = VideoConfig.getInstance();
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.frameInterval);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
    }

    @Override
    void start() {
        codec.start();
        started = true;
        post(STARTED);
    }

    @Override
    void stop() {
        if (!done) handler.sendEmptyMessage(STOP);
    }

    // Called on the preview's GL thread with its current context and the camera texture.
    public void setEglContext(EGLContext sharedContext, int textureId) {
        handler.obtainMessage(SET_UP, textureId, 0, sharedContext).sendToTarget();
    }

    // Called on the preview's GL thread after each frame. The frame is drawn on the encoder's
    // thread, and dropped if the previous one is still being drawn.
    public void drawFrame(float[] matrix) {
        if (done || !frameQueued.compareAndSet(false, true)) return;
        System.arraycopy(matrix, 0, textureMatrix, 0, textureMatrix.length);
        frameTimeNs = System.nanoTime();
        if (!handler.sendEmptyMessage(DRAW)) frameQueued.set(false);
    }

    private void setUpEgl(EGLContext sharedContext, int textureId) {
        this.textureId = textureId;
        // Without an input surface (as on the test stand-in) frames are only drained, not drawn.
        if (inputSurface == null) return;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        int[] configAttribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        boolean found = EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
                && EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, count, 0);
        if (!found || count[0] < 1) throw new IllegalStateException("no recordable EGL config");
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttribs, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        // The context stays current on this thread, the only one that draws with it.
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new IllegalStateException("EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        renderer = new FrameRenderer();
        renderer.init();
        renderer.setViewportSize(width, height);
    }

    private void drawOnThread() {
        if (eglSurface != null) {
            renderer.draw(textureId, textureMatrix);
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, frameTimeNs);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
        frameQueued.set(false);
        drain(false);
    }

    private void stopOnThread() {
        if (started) {
            codec.signalEndOfInputStream();
            drain(true);
        }
        finish(null);
    }

    @Override
    void release() {
        if (renderer != null) renderer.release();
        if (eglDisplay != null) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != null) EGL14.eglDestroySurface(eglDisplay, eglSurface);
            if (eglContext != null) EGL14.eglDestroyContext(eglDisplay, eglContext);
            // The display is not terminated: the preview's context lives on it too.
            EGL14.eglReleaseThread();
        }
        if (inputSurface != null) inputSurface.release();
        // quit, not quitSafely: frames still queued must not reach the released codec.
        handler.getLooper().quit();
    }
}
