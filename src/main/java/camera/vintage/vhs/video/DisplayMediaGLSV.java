/*
 * Plays MediaPlayer video through two GL passes. The player decodes into a Surface built on a
 * SurfaceTexture that wraps framebufferA's texture. When a new frame is flagged, onDrawFrame
 * latches it and copies it with the external-texture program into framebufferB, applying
 * RenderSettings' orientation matrix and the SurfaceTexture transform; it then draws
 * framebufferB's texture to the window with the filter program, scaled by the view and preview
 * aspect ratios. The surface, shaders and framebuffers are rebuilt in onSurfaceChanged, which also
 * reattaches any player. Only a black clear is drawn until setHasNotPlayedYet(false) is called,
 * and setSharedData has to come first because drawing reads it.
 */
package camera.vintage.vhs.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DisplayMediaGLSV extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Static application context, overwritten by each instance's init.
     */
    public static Context appContext;
    /**
     * Wraps surfaceTexture and is handed to the MediaPlayer as its output.
     */
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private float[] transformMatrix;
    private int viewWidth;
    private int viewHeight;
    /**
     * framebufferA's texture is the SurfaceTexture target; framebufferB receives the copied frame
     * and is the source of the on-screen pass.
     */
    private Framebuffer framebufferA;
    private Framebuffer framebufferB;
    /**
     * oesProgram copies the external video texture, and filterProgram draws framebufferB to the
     * screen.
     */
    private GlslShader oesProgram;
    private GlslShader filterProgram;
    /**
     * Locations in filterProgram, looked up again after every relink in onSurfaceChanged.
     */
    private int positionLoc;
    private int aspectRatioLoc;
    private int aspectRatioPreviewLoc;
    private int pixelSizeLoc;
    /**
     * Per-axis factor from the view size: the shorter side divided by each side.
     */
    private float[] aspectRatio;
    /**
     * While true, onDrawFrame only clears to black. It starts true and is changed through
     * setHasNotPlayedYet.
     */
    private boolean hasNotPlayedYet;
    private RenderSettings sharedData;
    /**
     * Guarded by the view's lock; set in onFrameAvailable and consumed in onDrawFrame.
     */
    private boolean frameAvailable;
    private OnReadyToPlayListener readyListener;

    private MediaPlayer mediaPlayer;

    /**
     * Four two-component GL_BYTE vertices, 8 bytes in all, read by drawQuad.
     */
    private ByteBuffer vertexBuffer;

    public DisplayMediaGLSV(Context context) {
        super(context);
        // Set before the edit-mode return, so the flag holds even in a layout preview.
        hasNotPlayedYet = true;
        if (isInEditMode()) {
            return;
        }
        framebufferA = new Framebuffer();
        framebufferB = new Framebuffer();
        oesProgram = new GlslShader();
        filterProgram = new GlslShader();
        aspectRatio = new float[2];
        transformMatrix = new float[16];
        init();
    }

    public DisplayMediaGLSV(Context context, AttributeSet attrs) {
        super(context, attrs);
        hasNotPlayedYet = true;
        if (isInEditMode()) {
            return;
        }
        framebufferA = new Framebuffer();
        framebufferB = new Framebuffer();
        oesProgram = new GlslShader();
        filterProgram = new GlslShader();
        aspectRatio = new float[2];
        transformMatrix = new float[16];
        init();
    }

    private void init() {
        appContext = getContext().getApplicationContext();
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        // No render mode is set, so GLSurfaceView draws continuously and onDrawFrame polls
        // frameAvailable.
        setRenderer(this);

        // a triangle strip covering the whole viewport
        vertexBuffer = ByteBuffer.allocateDirect(2 * 4);
        // put leaves the position at 8; position(0) rewinds it so glVertexAttribPointer reads from
        // the first vertex.
        vertexBuffer.put(new byte[]{
                (byte) 0xff, (byte) 0x01,
                (byte) 0xff, (byte) 0xff,
                (byte) 0x01, (byte) 0x01,
                (byte) 0x01, (byte) 0xff}).position(0);
    }

    /**
     * Runs on the GL thread, the same thread as onSurfaceChanged, so the two don't interleave. It
     * attaches the current surface and fires onReady whenever the player is non-null.
     * onSurfaceChanged does the same on each size change, so onReady can fire more than once.
     */
    public void setMediaPlayer(final MediaPlayer mediaPlayer) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    DisplayMediaGLSV.this.mediaPlayer = mediaPlayer;
                }
                if (DisplayMediaGLSV.this.mediaPlayer != null) {
                    DisplayMediaGLSV.this.mediaPlayer.setSurface(surface);
                    if (readyListener != null) {
                        readyListener.onReady();
                    }
                }
            }
        });
    }

    /**
     * The vertex shader scales the quad per axis by uAspectRatio / uAspectRatioPreview and maps
     * positions from -1..1 to 0..1 texture coordinates. Link errors are printed and not rethrown.
     */
    private void loadShaders() {
        try {
            String vertexShaderSrc = "uniform vec2 uAspectRatio;\n" +
                    "uniform vec2 uAspectRatioPreview;\n" +
                    "attribute vec2 aPosition;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
                    "gl_Position.xy *= uAspectRatio / uAspectRatioPreview;\n" +
                    "vTextureCoord = (aPosition + 1.0) * 0.5;\n" +
                    "}\n";
            String fragmentShaderSrc = getShaderFragmentSource();
            filterProgram.link(vertexShaderSrc, fragmentShaderSrc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The placeholder is swapped for an art_filter that returns the sampled sTexture colour, so
     * main writes framebufferB's colour with alpha 1. Of the helpers, brightness moves toward
     * black for negative values and toward white for positive ones: fBrightness 1 gives scaled 0.5
     * and turns 0.4 into 0.4 + 0.6*0.5 = 0.7. contrast with fContrast 0 multiplies by tan(PI/4) =
     * 1, leaving the colour unchanged.
     */
    private String getShaderFragmentSource() {
        String fragmentSource = "precision mediump float;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform vec2 uPixelSize;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform float imageWidth;\n" +
                "uniform float imageHeight;\n" +
                "varying vec2 fTexCoords;\n" +

                "uniform  float fContrast;\n" +
                "uniform  float fBrightness;\n" +
                "uniform  float desaturation;\n" +
                "uniform  float redShadow;\n" +
                "uniform  float redHighs;\n" +
                "uniform  float greenShadow;\n" +
                "uniform  float greenHighs;\n" +
                "uniform  float blueShadow;\n" +
                "uniform  float blueHighs;\n" +
                "uniform  float vignette;\n" +
                "uniform  float worn;\n" +
                "uniform  float leak;\n" +
                "uniform  float grain;\n" +

                "uniform  float screen;\n" +
                "uniform  float randomSine;\n" +
                "uniform  float randomLeakX;\n" +
                "uniform  float randomLeakY;\n" +
                "uniform  float random;\n" +
                "uniform  float random2;\n" +
                "uniform int border;\n" +
                "uniform  sampler2D previewTexture;\n" +
                "uniform  sampler2D noiseTexture;\n" +
                "uniform  sampler2D canvasTexture;\n" +

                "const float PI = 3.14159265;\n" +
                "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +

                "vec3 brightness(vec3 color, float fBrightness) {\n" +
                "float scaled = fBrightness / 2.0;\n" +
                "if (scaled < 0.0) {\n" +
                "return color * (1.0 + scaled);\n" +
                "} else {\n" +
                "return color + ((1.0 - color) * scaled);\n" +
                "}\n" +
                "}\n" +

                "vec3 contrast(vec3 color, float fContrast) {\n" +
                "const float PI = 3.14159265;\n" +
                "return min(vec3(1.0), ((color - 0.5) * (tan((fContrast + 1.0) * PI / 4.0) ) + 0.5));\n" +
                "}\n" +

                "vec3 saturation(vec3 color, float sat) {\n" +
                "float luminance = dot(color, W);\n" +
                "vec3 gray = vec3(luminance, luminance, luminance);\n" +
                "vec3 satColor = mix(gray, color, sat+1.0);\n" +
                "return satColor;\n" +
                "}\n" +

                "vec3 overlay(vec3 overlayComponent, vec3 underlayComponent, " +
                "float alpha) {\n" +
                "vec3 underlay = underlayComponent * alpha;\n" +
                "return underlay * (underlay + (2.0 * overlayComponent * (1.0 - underlay)));\n" +
                "}\n" +

                "vec3 multiplyWithAlpha(vec3 overlayComponent, " +
                "float alpha, vec3 underlayComponent) {\n" +
                "return underlayComponent * overlayComponent * alpha;\n" +
                "}\n" +
                "vec3 screenPixelComponent(vec3 maskPixelComponent, float alpha, vec3 imagePixelComponent) {\n" +
                "return 1.0 - (1.0 - (maskPixelComponent * alpha)) * (1.0 - imagePixelComponent);\n" +
                "}\n" +
                "vec3 ovelayBlender(vec3 Color, vec3 filter){\n" +
                "vec3 filter_result;\n" +
                "float luminance = dot(filter, W);\n" +
                "if(luminance < 0.5)\n" +
                "filter_result = 2. * filter * Color;\n" +
                "else\n" +
                "filter_result = 1. - (1. - (2. *(filter - 0.5)))*(1. - Color);\n" +
                "return filter_result;\n" +
                "}\n" +
                "____FUNCTION_ART_FILTER____\n" +
                "void main() {\n" +
                "vec3 color = art_filter();\n" +
                "gl_FragColor = vec4(color, 1.0);\n" +
                "}\n";

        String function_art_filter = "vec3 art_filter() {\n" +
                "return texture2D(sTexture, vTextureCoord).rgb;\n" +
                "}\n";

        // replace substitutes every occurrence, and the template holds the placeholder once.
        fragmentSource = fragmentSource.replace("____FUNCTION_ART_FILTER____", function_art_filter);
        return fragmentSource;
    }


    /**
     * Coordinates go in as unnormalized signed bytes, two per vertex and tightly packed (stride
     * 0). The four vertices are drawn as one triangle strip with whichever program is already in
     * use.
     */
    private void drawQuad(int positionLoc) {
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_BYTE, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // With depth test, culling and blending off, each quad simply overwrites its target.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);

        String vertexSource = null, fragmentSource;
        try {
            // uOrientationM rotates the clip-space position before it is mapped to 0..1.
            // uTransformM, the SurfaceTexture matrix, then maps that into the video texture.
            vertexSource = "uniform mat4 uOrientationM;\n" +
                    "uniform mat4 uTransformM;\n" +
                    "" +
                    "attribute vec2 aPosition;\n" +
                    "" +
                    "varying vec2 vTextureCoord;\n" +
                    "" +
                    "void main() {\n" +
                    "gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
                    "vTextureCoord = (uTransformM * ((uOrientationM * gl_Position + 1.0) * 0.5)).xy;\n" +
                    "}\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The external sampler needs the GL_OES_EGL_image_external directive on its first line.
        fragmentSource = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "" +
                "varying vec2 vTextureCoord;\n" +
                "" +
                "void main() {\n" +
                "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";

        try {
            oesProgram.link(vertexSource, fragmentSource);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The framebuffers are reset here; onSurfaceChanged rebuilds each one whose size differs
        // from the view.
        framebufferA.reset();
        framebufferB.reset();
        synchronized (this) {
            frameAvailable = false;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // Shorter side over each side: 1080x1920 gives (1.0, 0.5625) and 1920x1080 gives (0.5625,
        // 1.0). When sharedData.aspectRatio holds the same values, the vertex scale is 1 on both
        // axes.
        aspectRatio[0] = (float) Math.min(viewWidth, viewHeight) / viewWidth;
        aspectRatio[1] = (float) Math.min(viewWidth, viewHeight) / viewHeight;

        if (framebufferA.getWidth() != viewWidth || framebufferA.getHeight() != viewHeight) {
            framebufferA.create(viewWidth, viewHeight, 1, true);
        }
        if (framebufferB.getWidth() != viewWidth || framebufferB.getHeight() != viewHeight) {
            framebufferB.create(viewWidth, viewHeight, 1, false);
        }
        // The filter program is relinked on each size change and its locations are fetched afresh.
        loadShaders();
        aspectRatioLoc = filterProgram.getLocation("uAspectRatio");
        aspectRatioPreviewLoc = filterProgram.getLocation("uAspectRatioPreview");
        pixelSizeLoc = filterProgram.getLocation("uPixelSize");
        positionLoc = filterProgram.getLocation("aPosition");

        // The SurfaceTexture writes into framebufferA's texture, which is why that texture is
        // later bound as GL_TEXTURE_EXTERNAL_OES. The ones of an earlier size are released first.
        release();
        surfaceTexture = new SurfaceTexture(framebufferA.getTexture(0));
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

        // A player set earlier is pointed at the new surface, and onReady fires again.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
            if (readyListener != null) {
                readyListener.onReady();
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Until playback starts, only the black clear reaches the screen.
        if (hasNotPlayedYet) {
            return;
        }
        // The first pass runs only when a new frame arrived: it latches the frame, then draws it
        // with the external sampler into framebufferB. With no new frame, framebufferB keeps the
        // last one and the second pass repeats it.
        synchronized (DisplayMediaGLSV.this) {
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                frameAvailable = false;

                // copy the external video frame into the second framebuffer
                framebufferB.bind();
                framebufferB.bindTexture(0);
                oesProgram.use();
                int orientationLoc = oesProgram.getLocation("uOrientationM");
                int transformLoc = oesProgram.getLocation("uTransformM");
                // sharedData has to be set through setSharedData before a frame is drawn, as its
                // orientation matrix is read here.
                GLES20.glUniformMatrix4fv(orientationLoc, 1, false, sharedData.orientationMatrix, 0);
                GLES20.glUniformMatrix4fv(transformLoc, 1, false, transformMatrix, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, framebufferA.getTexture(0));
                drawQuad(oesProgram.getLocation("aPosition"));
            }
        }
        // Binding framebuffer 0 targets the window again, and the viewport is reset to the full
        // view.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        filterProgram.use();
        // sTexture is never assigned, so it keeps the default sampler unit 0, where framebufferB's
        // texture is bound.
        GLES20.glUniform2fv(aspectRatioLoc, 1, aspectRatio, 0);
        GLES20.glUniform2fv(aspectRatioPreviewLoc, 1, sharedData.aspectRatio, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferB.getTexture(0));
        // The size of one texel in texture units, e.g. 1/1080 ≈ 0.000926 for a 1080-wide view.
        GLES20.glUniform2f(pixelSizeLoc, 1.0f / viewWidth, 1.0f / viewHeight);
        drawQuad(positionLoc);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only raises the flag; the next continuous draw picks it up.
        synchronized (DisplayMediaGLSV.this) {
            frameAvailable = true;
        }
    }

    public void setOnReadyToPlayListener(OnReadyToPlayListener readyListener) {
        this.readyListener = readyListener;
    }

    public void setSharedData(RenderSettings sharedData) {
        this.sharedData = sharedData;
    }

    public void setHasNotPlayedYet(boolean hasNotPlayedYet) {
        this.hasNotPlayedYet = hasNotPlayedYet;
    }

    /**
     * Also called from onSurfaceChanged before replacements are made; the Surface is released
     * before the SurfaceTexture it wraps.
     */
    public void release() {
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    /**
     * Called on the GL thread when a player is attached to the current surface.
     */
    public interface OnReadyToPlayListener {
        void onReady();
    }
}
