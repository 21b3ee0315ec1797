/*
 * Exercises the camera screen end to end under Robolectric. A GLES20 shadow supplies an extension
 * string and a pixel read-back, and the tests call the preview's GL renderer callbacks by hand and
 * give the camera controller a surface. They then click the shutter, record, flash, switch,
 * gallery and settings buttons and check saved files, toasts, dialogs, started intents, media-scan
 * broadcasts and preferences. launch() fixes the needed order: build, create and size the GL
 * surface, draw a frame, give the surface, then wait for the shutter to enable. waitFor() is the
 * shared poll that lets background camera, encoder and audio work finish while the main looper
 * advances.
 */
package camera.vintage.vhs.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import camera.vintage.vhs.video.CameraController;
import camera.vintage.vhs.video.CameraPreviewGLSV;
import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.RenderSettings;
import camera.vintage.vhs.video.utils.Paths;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The camera screen, its GL preview, the photo and video paths, its buttons and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceGL.class)
public class MainActivityTest {

    /**
     * Host stand-in for the GPU: the extension string a device reports, and a read-back whose
     * top four screen rows are red. glReadPixels starts at the bottom row, so they are the last
     * rows of the buffer.
     */
    @Implements(GLES20.class)
    public static class DeviceGL extends ShadowGLES20 {
        /**
         * Every glGetString query returns the external-image extension, whatever name is asked
         * for.
         */
        @Implementation
        protected static String glGetString(int name) {
            return "GL_OES_EGL_image_external";
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
            // The buffer is written by absolute index, so its position is left untouched.
            ByteBuffer b = (ByteBuffer) pixels;
            // Sets the red and alpha bytes of each RGBA pixel in the last four rows. For w=160,
            // h=90 the loop runs from byte (90-4)*160*4 = 55040 up to 57600, which is 640 pixels,
            // four rows of 160; green and blue keep what the buffer held.
            for (int i = (h - 4) * w * 4; i < w * h * 4; i += 4) b.put(i, (byte) 255).put(i + 3, (byte) 255);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file is named after the package; tests write the output, sound and rating
     * keys here before launch and read which and the rating keys afterwards.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    /**
     * Polls up to 500 rounds, each sleeping 20 ms of real time and advancing the main looper 20
     * ms, then asserts once more so a timeout fails the test.
     */
    public static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Creates the folder if needed and deletes the files in it, returning it for listing later.
     */
    private static File clean(String path) {
        File dir = new File(path);
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        return dir;
    }

    private static String toast() {
        // The save and hint toasts carry a custom view, so their text is read from its tvToast
        // label.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast)).getText().toString();
    }

    /** Starts the screen, runs the GL renderer as the GL thread would and opens the camera. */
    private MainActivity launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraPreviewGLSV preview = a.findViewById(R.id.my_camera_preview);
        // Robolectric's GLSurfaceView does not run its renderer, so the callbacks are called here
        // with null GL objects; 160x90 is the surface size the wide photo is later expected to
        // match.
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 160, 90);
        preview.onDrawFrame(null);
        giveSurface(preview);
        View shoot = a.findViewById(R.id.imgvShoot);
        // An enabled shutter is taken as the sign that the camera has opened.
        waitFor(shoot::isEnabled);
        return a;
    }

    /** Tells the preview's camera controller that its surface exists, which starts the camera's open. */
    public static void giveSurface(CameraPreviewGLSV preview) {
        // Overrides getSurface to return a new Surface backed by a SurfaceTexture, so the
        // controller receives a non-null Surface.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };
        // Only CameraController callbacks get created and changed, with the same 160x90 size the
        // renderer was given.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (cb instanceof CameraController) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, 0, 160, 90);
            }
        }
    }

    @Test
    public void failedOpenIsToldAndTheNextSurfaceOpensACameraWithout4to3Sizes() throws Exception {
        // only a front camera is there, so opening the back camera fails
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        CameraPreviewGLSV preview = c.get().findViewById(R.id.my_camera_preview);
        preview.onSurfaceCreated(null, null);
        giveSurface(preview);
        // Polled because the error dialog appears only after the open attempt has failed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Fail to connect to camera", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        // Adds a back camera at id 0 and opens it here to reach its Parameters. The supported
        // preview sizes are then reset to just 1280x720, which is 16:9 with no 4:3 choice; the
        // test relies on the screen's next open seeing these parameters.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.Parameters sizes = Camera.open(0).getParameters();
        shadowOf(sizes).initSupportedPreviewSizes();
        shadowOf(sizes).addSupportedPreviewSize(1280, 720);
        // Pausing and resuming cycles the screen, and a new surface is handed over to start the
        // next open, as in the first attempt.
        c.pause().resume();
        giveSurface(preview);
        waitFor(c.get().findViewById(R.id.imgvShoot)::isEnabled);
        // the camera's current 640x480
        assertEquals(0.75f, RenderSettings.getInstance().aspectRatio[0], 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shootSavesUprightPngAtTvOrSurfaceSize() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The capture flag is static, so it is reset here so a request left over from another test
        // cannot fire early.
        CameraPreviewGLSV.captureRequested = false;
        for (boolean wide : new boolean[]{false, true}) {
            // With false the photo is expected at 640x480, and with true at the 160x90 GL surface
            // size.
            prefs.edit().putBoolean("output", wide).commit();
            File dir = clean(Paths.imageDir);
            MainActivity a = launch();
            a.findViewById(R.id.imgvShoot).performClick();
            ((CameraPreviewGLSV) a.findViewById(R.id.my_camera_preview)).onDrawFrame(null);

            // The frame drawn after the click must have written exactly one PNG into the cleared
            // folder.
            File[] saved = dir.listFiles();
            assertEquals(1, saved.length);
            byte[] png = Files.readAllBytes(saved[0].toPath());
            Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(wide ? 160 : 640, photo.getWidth());
            assertEquals(wide ? 90 : 480, photo.getHeight());
            assertEquals("Photo has been saved!", toast());
            // DeviceGL fills the last four rows of the read-back, which are the top of the screen.
            // So pixel (80,0) must come out opaque red and the bottom row's (80,89) opaque black,
            // which holds only if the image was stored upright.
            if (wide) {
                assertEquals(0xffff0000, photo.getPixel(80, 0));
                assertEquals(0xff000000, photo.getPixel(80, 89));
            }
        }
    }

    @Test
    public void recordCountsFeedsEncoderAndSavesWithOrWithoutSound() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Counts microphone reads across both rounds and is never reset. So the sound=false round
        // must run first and leave it at zero.
        final int[] reads = {0};
        // the microphone: a chunk every 10 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                reads[0]++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Returning n reports the whole requested chunk as filled.
                return n;
            }
        });
        for (boolean sound : new boolean[]{false, true}) {
            prefs.edit().putBoolean("sound", sound).commit();
            File dir = clean(Paths.videoDir);
            MainActivity a = launch();
            View record = a.findViewById(R.id.imgvRecord);
            View mark = a.findViewById(R.id.imgvRecording);
            record.performClick();
            // Advancing the looper 1.1 s lets the once-a-second label update run once, giving
            // 00:01.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals("00:01", ((TextView) a.findViewById(R.id.tvCurrentTimeRecord)).getText().toString());
            assertEquals(View.VISIBLE, mark.getVisibility());
            assertNotNull(mark.getAnimation());
            // The file exists as soon as recording starts, named vintage_ plus 19 digits and
            // dashes.
            File video = dir.listFiles()[0];
            assertTrue(video.getName().matches("vintage_[0-9-]{19}\\.mp4"));
            if (sound) {
                // The muxer starts, and sound is written, only once the video track has a frame.
                Thread.sleep(300);
                assertEquals(0, video.length());
                CameraPreviewGLSV preview = a.findViewById(R.id.my_camera_preview);
                // Each poll draws a frame to feed the video track until data reaches the file.
                waitFor(() -> {
                    preview.onDrawFrame(null);
                    return video.length() > 0;
                });
            }
            record.performClick();
            assertTrue(video.exists());
            assertEquals("Video has been saved!", toast());
            assertEquals(View.INVISIBLE, mark.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals("", ((TextView) a.findViewById(R.id.tvCurrentTimeRecord)).getText().toString());
            // The last broadcast sent must be the media-scan request for this exact file URI.
            Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.fromFile(video), scan.getData());
            assertEquals(sound, reads[0] > 0);
        }
    }

    @Test
    public void failedRecordingDeletesFileAndShowsSizeHint() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String hint = "This device only support the TV size (640x480) for vintage video! \n Please change your settings!";
        File dir = clean(Paths.videoDir);
        // the microphone fails once recording runs
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // -3 is AudioRecord.ERROR_INVALID_OPERATION, returned on every read.
                return -3;
            }
        });
        MainActivity a = launch();
        View record = a.findViewById(R.id.imgvRecord);
        View mark = a.findViewById(R.id.imgvRecording);
        record.performClick();
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The failure arises on the audio path, so the mark's return to invisible is polled; then
        // the partial file must be gone and the size hint shown.
        waitFor(() -> mark.getVisibility() == View.INVISIBLE);
        assertEquals(0, dir.listFiles().length);
        assertEquals(hint, toast());

        // the videos folder cannot hold files
        ShadowAudioRecord.clearSource();
        // Counting toasts shows that this failure adds one new toast rather than leaving the
        // earlier one as the latest.
        int toasts = ShadowToast.shownToastCount();
        // Replacing the folder with a plain file means no video file can be created there. The
        // failure is expected at once, so the mark is checked right after the click without
        // waiting.
        assertTrue(dir.delete() && dir.createNewFile());
        record.performClick();
        assertEquals(View.INVISIBLE, mark.getVisibility());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(hint, toast());

        // a failed recording does not block the next one
        assertTrue(dir.delete() && dir.mkdirs());
        // With the folder back, a new recording starts and stops normally.
        record.performClick();
        assertEquals(View.VISIBLE, mark.getVisibility());
        record.performClick();
        assertEquals("Video has been saved!", toast());
    }

    @Test
    public void flashSwitchGalleryAndSettingsButtons() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity a = launch();
        ImageView flash = a.findViewById(R.id.btnFlash);
        // The first click turns the torch on; the test reads the flash mode back through
        // Camera.open(0) as well as the button icon.
        flash.performClick();
        assertEquals(R.drawable.ic_flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
        flash.performClick();
        assertEquals(R.drawable.ic_no_flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(0).getParameters().getFlashMode());

        // leaving the screen turns the torch icon off
        flash.performClick();
        a.findViewById(R.id.btnGallery).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening the gallery while the torch is on must reset the icon to no-flash.
        assertEquals(R.drawable.ic_no_flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.btnSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        View switchButton = a.findViewById(R.id.btnSwitch);
        // With only camera 0 registered, switching is refused with a plain toast.
        switchButton.performClick();
        assertEquals("Not Supported", ShadowToast.getTextOfLatestToast());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Once a front camera exists at id 1, switching stores which=1, and camera 1 is opened
        // later, so that open is polled.
        switchButton.performClick();
        assertEquals(1, prefs.getInt("which", 0));
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
    }

    @Test
    public void ratingPromptFromFifthLaunchWithMediaAndItsThreeAnswers() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        clean(Paths.imageDir);
        // only a video is saved
        assertTrue(new File(clean(Paths.videoDir), "vintage_1.mp4").createNewFile());
        // Index i picks both the button clicked and the rating_status expected: Later 0, No 1,
        // Rate 2.
        int[] buttons = {R.id.tvLater, R.id.tvNo, R.id.tvRate};
        for (int i = 0; i < 3; i++) {
            // A stored count of 4 makes this the fifth launch. A saved video is present, so the
            // prompt is expected, and any answer resets the count to 0.
            prefs.edit().putInt("rating_count", 4).putInt("rating_status", 0).commit();
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The prompt does not appear at once, so it is polled until it is showing.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(buttons[i]).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(0, prefs.getInt("rating_count", -1));
            assertEquals(i, prefs.getInt("rating_status", -1));
            if (i == 2) {
                // Rate opens the store page for the app's own package.
                assertEquals(Uri.parse("market://details?id=camera.vintage.vhs.video"),
                        shadowOf(a).getNextStartedActivity().getData());
            }
        }
        // after an answer of No or Rate the prompt never comes back
        prefs.edit().putInt("rating_count", 4).commit();
        // Status 2 from the last round remains, so this launch must raise no prompt. The sleep and
        // idle give a delayed prompt time to appear, the latest dialog is still the dismissed one,
        // and the count stays 4, so this launch was not counted.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, prefs.getInt("rating_count", -1));
    }
}
