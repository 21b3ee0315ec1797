package camera.vintage.vhs.video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external texture through the film filter. The preview and the video encoder
 * each own one, on their own GL contexts, and draw the same shared camera texture.
 */
public class FrameRenderer {

    // Texture coordinates are the quad's 0..1 position passed through the SurfaceTexture matrix.
    // vShakeDir is the screen's x axis in texture space, so the shake stays sideways on screen
    // whatever rotation or flip the matrix holds.
    private static final String VERTEX_SOURCE = "uniform mat4 uTransformM;\n" +
            "attribute vec2 aPosition;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vScreenCoord;\n" +
            "varying vec2 vShakeDir;\n" +
            "void main() {\n" +
            "gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "vScreenCoord = (aPosition + 1.0) * 0.5;\n" +
            "vTextureCoord = (uTransformM * vec4(vScreenCoord, 0.0, 1.0)).xy;\n" +
            "vShakeDir = (uTransformM * vec4(1.0, 0.0, 0.0, 0.0)).xy;\n" +
            "}\n";

    // Each effect FilmFilterParams toggles, and each tint and desaturation, drops out at 0.
    // fBrightness and fContrast are stored with 1.0 as neutral, so 1.0 is subtracted to reach the
    // helpers' neutral 0: brightness 1.4 lifts by 0.2, contrast 0.7 flattens to
    // tan(0.7 * PI / 4) = 0.61. Saturation takes -desaturation clamped to -1..0, so more
    // desaturation means greyer and 1 or more is grey.
    private static final String FRAGMENT_SOURCE = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vScreenCoord;\n" +
            "varying vec2 vShakeDir;\n" +
            "uniform float imageWidth;\n" +
            "uniform float imageHeight;\n" +

            "uniform float fContrast;\n" +
            "uniform float fBrightness;\n" +
            "uniform float desaturation;\n" +
            "uniform float redShadow;\n" +
            "uniform float redHighs;\n" +
            "uniform float greenShadow;\n" +
            "uniform float greenHighs;\n" +
            "uniform float blueShadow;\n" +
            "uniform float blueHighs;\n" +
            "uniform float vignette;\n" +
            "uniform float worn;\n" +
            "uniform float leak;\n" +
            "uniform float grain;\n" +

            "uniform float screen;\n" +
            "uniform float randomSine;\n" +
            "uniform float randomLeakX;\n" +
            "uniform float randomLeakY;\n" +
            "uniform float random;\n" +
            "uniform float random2;\n" +
            "uniform int border;\n" +
            "uniform sampler2D noiseTexture;\n" +
            "uniform sampler2D canvasTexture;\n" +

            "const float PI = 3.14159265;\n" +
            "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "const vec3 LEAK_COLOR = vec3(1.0, 0.55, 0.2);\n" +

            "vec3 brightness(vec3 color, float amount) {\n" +
            "float scaled = amount / 2.0;\n" +
            "if (scaled < 0.0) {\n" +
            "return color * (1.0 + scaled);\n" +
            "} else {\n" +
            "return color + ((1.0 - color) * scaled);\n" +
            "}\n" +
            "}\n" +

            "vec3 contrast(vec3 color, float amount) {\n" +
            "return min(vec3(1.0), ((color - 0.5) * (tan((amount + 1.0) * PI / 4.0) ) + 0.5));\n" +
            "}\n" +

            "vec3 saturation(vec3 color, float sat) {\n" +
            "float luminance = dot(color, W);\n" +
            "vec3 gray = vec3(luminance, luminance, luminance);\n" +
            "return mix(gray, color, sat + 1.0);\n" +
            "}\n" +

            "vec3 multiplyWithAlpha(vec3 overlayComponent, float alpha, vec3 underlayComponent) {\n" +
            "return underlayComponent * overlayComponent * alpha;\n" +
            "}\n" +

            "vec3 screenPixelComponent(vec3 maskPixelComponent, float alpha, vec3 imagePixelComponent) {\n" +
            "return 1.0 - (1.0 - (maskPixelComponent * alpha)) * (1.0 - imagePixelComponent);\n" +
            "}\n" +

            // A blend of 0.5 grey leaves Color unchanged; brighter blends lift it.
            "vec3 ovelayBlender(vec3 Color, vec3 blend) {\n" +
            "vec3 filter_result;\n" +
            "float luminance = dot(blend, W);\n" +
            "if (luminance < 0.5)\n" +
            "filter_result = 2. * blend * Color;\n" +
            "else\n" +
            "filter_result = 1. - (1. - (2. * (blend - 0.5))) * (1. - Color);\n" +
            "return filter_result;\n" +
            "}\n" +

            "void main() {\n" +
            // vibration: rows shift sideways along a sine of y
            "float shake = randomSine * sin(vScreenCoord.y * 20.0 + random * 2.0 * PI);\n" +
            "vec3 color = texture2D(sTexture, vTextureCoord + vShakeDir * shake).rgb;\n" +

            "color = brightness(color, fBrightness - 1.0);\n" +
            "color = clamp(contrast(color, fContrast - 1.0), 0.0, 1.0);\n" +
            "color = clamp(saturation(color, -clamp(desaturation, 0.0, 1.0)), 0.0, 1.0);\n" +

            // tint: shadow lifts weighted by 1 - luminance, highlight lifts by luminance
            "float lum = dot(color, W);\n" +
            "vec3 lift = vec3(redShadow, greenShadow, blueShadow) * (1.0 - lum)\n" +
            "        + vec3(redHighs, greenHighs, blueHighs) * lum;\n" +
            "color = ovelayBlender(color, 0.5 + 0.5 * lift);\n" +

            // light leak: warm glow around the moving centre; leak can fade slightly below 0
            "float leakDist = distance(vScreenCoord, vec2(randomLeakX, randomLeakY));\n" +
            "float glow = max(leak, 0.0) * (1.0 - smoothstep(0.0, 0.7, leakDist));\n" +
            "color = screenPixelComponent(LEAK_COLOR, glow, color);\n" +

            // grain: the noise tiled at about two pixels a texel (for the 64x64 image), at a new
            // offset each frame, overlaid on the picture
            "vec2 noiseCoord = vScreenCoord * vec2(imageWidth, imageHeight) / 128.0;\n" +
            "vec3 noise = texture2D(noiseTexture, fract(noiseCoord + vec2(random, random2))).rgb;\n" +
            "color = mix(color, ovelayBlender(color, noise), grain);\n" +

            // TV scan lines, pitch grows with the height so they stay visible on tall screens
            "float pitch = 2.0 * max(1.0, floor(imageHeight / 540.0));\n" +
            "float dark = step(0.5 * pitch, mod(gl_FragCoord.y, pitch));\n" +
            "color *= 1.0 - 0.3 * screen * dark;\n" +

            // vignette: 1 at the centre, falling towards the corners
            "vec2 fromCentre = vScreenCoord - 0.5;\n" +
            "float vig = clamp(1.0 - 0.5 * vignette * dot(fromCentre, fromCentre), 0.0, 1.0);\n" +
            "color = multiplyWithAlpha(vec3(vig), 1.0, color);\n" +

            // worn: canvas multiplied in near the edges (edge is 0 at the centre, 1 at the edges)
            "vec3 canvas = texture2D(canvasTexture, vScreenCoord).rgb;\n" +
            "float edge = 2.0 * max(abs(fromCentre.x), abs(fromCentre.y));\n" +
            "float wornMix = clamp(worn * smoothstep(0.5, 1.0, edge), 0.0, 1.0);\n" +
            "color = mix(color, multiplyWithAlpha(canvas, 1.0, color), wornMix);\n" +

            // border: a frame of canvas 2% of the shorter side thick
            "vec2 toEdge = (0.5 - abs(fromCentre)) * vec2(imageWidth, imageHeight);\n" +
            "float frameWidth = 0.02 * min(imageWidth, imageHeight);\n" +
            "float inFrame = 1.0 - step(frameWidth, min(toEdge.x, toEdge.y));\n" +
            "if (border == 1)\n" +
            "color = mix(color, canvas, inFrame);\n" +

            "gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);\n" +
            "}\n";

    private final GlslShader program = new GlslShader();
    private final FloatBuffer vertexBuffer;
    private int width;
    private int height;
    // The noise and canvas textures this renderer loaded in its own GL context.
    private final int[] noiseTexture = new int[1];
    private final int[] canvasTexture = new int[1];

    public FrameRenderer() {
        // a triangle strip covering the whole viewport
        float[] quad = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        vertexBuffer = ByteBuffer.allocateDirect(quad.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(quad).position(0);
    }

    /**
     * Needs the current GL context. Builds the program and loads the noise and canvas textures in
     * this context, keeping their ids for draw.
     */
    public void init() {
        try {
            program.link(VERTEX_SOURCE, FRAGMENT_SOURCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FilmFilterParams params = FilmFilterParams.getInstance(CameraPreviewGLSV.appContext);
        synchronized (params) {
            params.loadTextures();
            noiseTexture[0] = params.noiseTexture[0];
            canvasTexture[0] = params.canvasTexture[0];
        }
    }

    /**
     * The texture the camera's SurfaceTexture writes into.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    /**
     * Also the size handed to the shader as imageWidth and imageHeight.
     */
    public void setViewportSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * textureMatrix is the SurfaceTexture's transform matrix for the frame latched last.
     */
    public void draw(int textureId, float[] textureMatrix) {
        GLES20.glViewport(0, 0, width, height);
        program.use();

        FilmFilterParams params = FilmFilterParams.getInstance(CameraPreviewGLSV.appContext);
        // The preview's GL thread and the encoder's thread both write params and apply them.
        synchronized (params) {
            params.imageWidth = width;
            params.imageHeight = height;
            params.noiseTexture[0] = noiseTexture[0];
            params.canvasTexture[0] = canvasTexture[0];
            params.applyUniforms(program.program);
        }

        // applyUniforms leaves unit 2 active, so unit 0 is selected again before binding.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(program.getLocation("sTexture"), 0);
        GLES20.glUniformMatrix4fv(program.getLocation("uTransformM"), 1, false, textureMatrix, 0);

        int positionLoc = program.getLocation("aPosition");
        if (positionLoc >= 0) {
            GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionLoc);
        }
    }

    /**
     * Frees the program and the noise and canvas textures that init loaded. The camera texture is
     * freed separately with deleteTexture.
     */
    public void release() {
        program.release();
        GLES20.glDeleteTextures(1, noiseTexture, 0);
        GLES20.glDeleteTextures(1, canvasTexture, 0);
    }

    public static void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
