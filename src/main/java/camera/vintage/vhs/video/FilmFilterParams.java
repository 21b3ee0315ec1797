/*
 * Holds every parameter of the film-look shader in one shared instance and pushes them to a GL
 * program. loadTextures uploads the noise and canvas bitmaps once a GL context is current.
 * applyUniforms is called per frame after the program is in use; it sends the values and advances
 * the animated wobble and light-leak state. The preset methods set color and tint values, then
 * switch each effect on or off through the toggle methods, whose thresholds separate an effect's
 * off value from its on value.
 */
package camera.vintage.vhs.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Random;

public class FilmFilterParams {


    /**
     * GL texture name for the canvas overlay, filled by loadTextures; 0 means no name was
     * generated.
     */
    public int[] canvasTexture = new int[1];

    /**
     * Direction of the sineTime sweep: false climbs toward 0.04, true falls toward 0.001.
     */
    public boolean sineDirection = false;

    //screen, leak, worn, grain are switched on and off by the toggle methods
    public float contrast;
    public float desaturation, brightness, vignette, sineTime,
            worn, grain, screen;
    /**
     * Light-leak state kept between frames: position, drift direction, current fading level, and
     * the level at which a new leak starts.
     */
    public float leakX, leakY, leakDirection, leakLevel, leakAmount;
    /**
     * Recomputed on every applyUniforms call.
     */
    public float randomSine, random, random2;

    //tint
    public float redShadow, redHighs, greenShadow, greenHighs, blueShadow, blueHighs;

    //border mode passed to the shader
    private int border;

    private static FilmFilterParams instance;
    /**
     * Replaced on every getInstance call, so loadTextures reads the noise resource through
     * whichever context was passed last.
     */
    private static Context appContext;

    public int[] noiseTexture = new int[1];

    /**
     * Sent as the imageWidth and imageHeight uniforms; they stay 0 until another class sets them.
     */
    public float imageWidth;
    public float imageHeight;

    /**
     * When false, applyUniforms sends 0 for randomSine while sineTime keeps sweeping.
     */
    public boolean sineEnabled;


    private FilmFilterParams() {
        applyDefaults();
    }

    public static FilmFilterParams getInstance(Context context) {
        appContext = context;
        if (instance == null)
            instance = new FilmFilterParams();

        return instance;
    }

    /**
     * All fields start at zero, so the threshold checks here switch vignette and grain on and
     * leave worn, leak and screen off. Unlike applyPresetDefault, this also sets the border to 1
     * and enables the sine wobble.
     */
    private void applyDefaults() {
        desaturation = 0.5f;
        contrast = 0.7f;
        brightness = 1.0f;

        redShadow = 0.2f;
        redHighs = 0.1f;
        greenShadow = 0.0f;
        greenHighs = 0.0f;
        blueShadow = 0.2f;
        blueHighs = 0.0f;

        if (vignette < 1.6) {
            toggleVignette();
        }

        if (worn > 1.2) {
            toggleWorn();
        }

        if (leakAmount > 0.4) {
            toggleLeak();
        }

        if (grain < 0.4) {
            toggleGrain();
        }

        if (screen > 0.4) {
            toggleScreen();
        }

        border = 1;
        sineEnabled = true;
    }


    /**
     * Must run on the thread holding the current GL context. inScaled false keeps each drawable at
     * its stored pixel size instead of scaling it by screen density. Each texture gets linear
     * filtering, and the bitmap is recycled right after upload because texImage2D copies its
     * pixels into GL.
     */
    public void loadTextures() {
        //load noise texture
        GLES20.glGenTextures(1, noiseTexture, 0);
        // A zero name means no texture was generated, so the upload is skipped.
        if (noiseTexture[0] != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap noiseBmp = BitmapFactory.decodeResource(
                    appContext.getResources(), R.drawable.noise, options);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, noiseTexture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, noiseBmp, 0);
            noiseBmp.recycle();
        }

        //load canvas texture
        GLES20.glGenTextures(1, canvasTexture, 0);
        if (canvasTexture[0] != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap canvasBmp = BitmapFactory.decodeResource(
                    CameraPreviewGLSV.appContext.getResources(),
                    R.drawable.oldcanvas, options);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, canvasTexture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, canvasBmp, 0);
            canvasBmp.recycle();
        }
    }

    /**
     * glUniform writes to the program in use, so the caller must have made program current first.
     * Locations are looked up by name on every call, and GL ignores location -1, so a uniform the
     * shader lacks is skipped silently.
     */
    public void applyUniforms(int program) {

        int texWidth = GLES20.glGetUniformLocation(program, "imageWidth");
        int texHeight = GLES20.glGetUniformLocation(program, "imageHeight");
        GLES20.glUniform1f(texWidth, imageWidth);
        GLES20.glUniform1f(texHeight, imageHeight);

        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fContrast"), contrast);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "desaturation"), desaturation);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fBrightness"), brightness);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "vignette"), vignette);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "worn"), worn);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "grain"), grain);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "screen"), screen);


        // Fresh values in the range 0 to 1 on every call, sent as uniforms and used below for the
        // wobble and the leak trigger.
        Random r = new Random();
        random = r.nextFloat();
        random2 = r.nextFloat();

        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "random"), random);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "random2"), random2);

        // sineTime moves 0.001 per call as a triangle wave between about 0.001 and 0.04, taking
        // roughly 40 calls each way.
        if (sineDirection) {
            sineTime -= 0.001f;
            if (sineTime < 0.001f) {
                sineDirection = false;
            }
        } else {
            sineTime += 0.001f;
            if (sineTime > 0.04f) {
                sineDirection = true;
            }
        }

        if (sineEnabled) {
            // The argument never exceeds 0.2 times sineTime, so with sineTime near 0.04 the value
            // stays below about 0.008.
            randomSine = (float) Math.sin(r.nextFloat() / 5 * sineTime);
        } else {
            randomSine = 0f;
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "randomSine"), randomSine);


        // About 2% of calls pass this check. A new leak starts only if the previous one has faded
        // below 0.01; it takes a random position and direction and starts at the leakAmount level.
        // With the leak toggle off, leakAmount is 0, so new leaks have no level.
        if (random > 0.98f) {
            if (leakLevel < 0.01) {
                leakX = r.nextFloat();
                leakY = r.nextFloat();
                leakDirection = r.nextFloat();
                leakLevel = leakAmount;

                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "randomLeakX"), leakX);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "randomLeakY"), leakY);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "leak"), leakLevel);
            } else {
                if (leakDirection > 0.5f)
                    leakX += 0.01f;
                else
                    leakX -= 0.01f;

                if (leakLevel > 0.00f)
                    leakLevel -= 0.02f;

                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "randomLeakX"), leakX);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "randomLeakY"), leakY);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "leak"), leakLevel);
            }
        } else {
            // Each frame the leak drifts 0.01 sideways in its chosen direction and fades by 0.02
            // while positive, so a leak starting at 0.5 lasts about 25 frames.
            if (leakDirection > 0.5f)
                leakX += 0.01f;
            else
                leakX -= 0.01f;

            if (leakLevel > 0.00f)
                leakLevel -= 0.02f;

            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "randomLeakX"), leakX);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "randomLeakY"), leakY);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "leak"), leakLevel);
        }


        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "redShadow"), redShadow);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "redHighs"), redHighs);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "greenShadow"), greenShadow);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "greenHighs"), greenHighs);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "blueShadow"), blueShadow);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "blueHighs"), blueHighs);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "border"), border);

        // The noise sampler reads unit 1 and the canvas sampler reads unit 2; GL_TEXTURE2 is still
        // the active unit when this returns.
        int noiseTextureLoc = GLES20.glGetUniformLocation(program, "noiseTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, noiseTexture[0]);
        GLES20.glUniform1i(noiseTextureLoc, 1);

        int canvasTextureLoc = GLES20.glGetUniformLocation(program, "canvasTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, canvasTexture[0]);
        GLES20.glUniform1i(canvasTextureLoc, 2);
    }


    /**
     * Leaves the tint fields as they were; switches vignette and leak off and worn, grain and
     * screen on.
     */
    public void applyPresetWarm() {
        desaturation = 0f;
        contrast = 0.4f;
        brightness = 1.4f;

        if (vignette > 1.6) {
            toggleVignette();
        }

        if (worn < 1.2) {
            toggleWorn();
        }

        if (leakAmount > 0.4) {
            toggleLeak();
        }

        if (grain < 0.4) {
            toggleGrain();
        }

        if (screen < 0.4) {
            toggleScreen();
        }
    }

    /**
     * Switches vignette, grain and screen on, and worn and leak off.
     */
    public void applyPresetCool() {
        desaturation = 0f;
        contrast = 1.4f;
        brightness = 1.0f;

        redShadow = 0.3f;
        redHighs = 0.1f;
        greenShadow = 0.0f;
        greenHighs = 0.0f;
        blueShadow = 0.0f;
        blueHighs = 0.0f;

        if (vignette < 1.6) {
            toggleVignette();
        }

        if (worn > 1.2) {
            toggleWorn();
        }

        if (leakAmount > 0.4) {
            toggleLeak();
        }

        if (grain < 0.4) {
            toggleGrain();
        }

        if (screen < 0.4) {
            toggleScreen();
        }
    }

    /**
     * Switches grain and screen on, and vignette, worn and leak off.
     */
    public void applyPresetFaded() {
        desaturation = 0.3f;
        contrast = 1.1f;
        brightness = 1.2f;

        redShadow = 0.5f;
        redHighs = 0.2f;
        greenShadow = 0.0f;
        greenHighs = 0.0f;
        blueShadow = 0.0f;
        blueHighs = 0.0f;

        if (vignette > 1.6) {
            toggleVignette();
        }

        if (worn > 1.2) {
            toggleWorn();
        }

        if (leakAmount > 0.4) {
            toggleLeak();
        }

        if (grain < 0.4) {
            toggleGrain();
        }

        if (screen < 0.4) {
            toggleScreen();
        }
    }

    /**
     * Restores the same colors and effect states as applyDefaults but leaves border and
     * sineEnabled unchanged.
     */
    public void applyPresetDefault() {
        desaturation = 0.5f;
        contrast = 0.7f;
        brightness = 1.0f;

        redShadow = 0.2f;
        redHighs = 0.1f;
        greenShadow = 0.0f;
        greenHighs = 0.0f;
        blueShadow = 0.2f;
        blueHighs = 0.0f;

        if (vignette < 1.6) {
            toggleVignette();
        }

        if (worn > 1.2) {
            toggleWorn();
        }

        if (leakAmount > 0.4) {
            toggleLeak();
        }

        if (grain < 0.4) {
            toggleGrain();
        }

        if (screen > 0.4) {
            toggleScreen();
        }
    }

    /**
     * The only preset that switches the light leak on; vignette and grain are on, worn and screen
     * off.
     */
    public void applyPresetBright() {

        desaturation = 1.3f;
        contrast = 0.7f;
        brightness = 1.0f;

        redShadow = 0.0f;
        redHighs = 0.0f;
        greenShadow = 0.0f;
        greenHighs = 0.0f;
        blueShadow = 0.2f;
        blueHighs = 0.0f;

        if (vignette < 1.6) {
            toggleVignette();
        }

        if (worn > 1.2) {
            toggleWorn();
        }

        if (leakAmount < 0.4) {
            toggleLeak();
        }

        if (grain < 0.4) {
            toggleGrain();
        }

        if (screen > 0.4) {
            toggleScreen();
        }
    }


    /**
     * Each toggle flips between 0 and one on value, with a threshold between them; here 0 and 1.7,
     * split at 1.6. A preset forces an effect on by toggling when the value is below the
     * threshold, and off by toggling when it is above.
     */
    public void toggleVignette() {
        if (vignette < 1.6) {
            vignette = 1.7f;

        } else {
            vignette = 0f;
        }
    }

    /**
     * Switches screen between 0 and 1.0, split at 0.4.
     */
    public void toggleScreen() {
        if (screen < 0.4) {
            screen = 1.0f;

        } else {
            screen = 0f;
        }
    }

    /**
     * Switches worn between 0 and 1.3, split at 1.2.
     */
    public void toggleWorn() {
        if (worn < 1.2) {
            worn = 1.3f;
        } else {
            worn = 0f;
        }
    }

    /**
     * Switches leakAmount between 0 and 0.5; a leak that is already fading keeps its level until
     * it decays.
     */
    public void toggleLeak() {
        if (leakAmount < 0.4) {
            leakAmount = 0.5f;
        } else {
            leakAmount = 0f;
        }
    }

    /**
     * Switches grain between 0 and 0.5, split at 0.4.
     */
    public void toggleGrain() {
        if (grain < 0.4) {
            grain = 0.5f;
        } else {
            grain = 0f;
        }
    }

    /**
     * Sent unchanged as the integer border uniform on the next applyUniforms call.
     */
    public void setBorder(int border) {
        this.border = border;
    }
}
