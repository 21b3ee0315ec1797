/*
 * Drives SettingActivity's preset buttons, sliders, effect boxes, preview surfaces and paired
 * option boxes under Robolectric. Results are read from the shared FilmFilterParams, from
 * AppSettings, and from the SharedPreferences file named after the package. start() sets the
 * filter and settings to known values before the activity is built, so every test begins from the
 * same state. Surface and GL handling comes from MainActivityTest's helpers and shadow.
 */
package camera.vintage.vhs.video;

import static camera.vintage.vhs.video.RulesTest.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import camera.vintage.vhs.video.activity.MainActivity;
import camera.vintage.vhs.video.activity.MainActivityTest;
import camera.vintage.vhs.video.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SharedPreferences prefs;
    private FilmFilterParams f;
    private SettingActivity a;

    @Before
    public void start() {
        // A camera with id 0 is registered before any activity in these tests is built.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Application app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        f = FilmFilterParams.getInstance(app);
        // Filter in step with the boxes' defaults (vignette, grain, vibration, border on).
        f.applyPresetDefault();
        f.sineEnabled = true;
        AppSettings.getInstance().setSoundEnabled(true);
        // A ratio of 43 goes with the TV box and 169 with the HD box, as the sound and ratio test
        // shows.
        AppSettings.getInstance().setRatio(43);
        a = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void presetButtonsSetTheFilter() {
        // The last entry repeats btn1920 after btn1970. It expects the same effects, contrast and
        // desaturation as the first tap, but a redShadow of 0 instead of 0.2.
        int[] buttons = {R.id.btn1920, R.id.btn1930, R.id.btn1950, R.id.btn1960, R.id.btn1970, R.id.btn1920};
        String[] effects = {"01011", "10011", "00011", "10010", "10110", "01011"};
        float[] contrast = {0.4f, 1.4f, 1.1f, 0.7f, 0.7f, 0.4f};
        float[] desaturation = {0f, 0f, 0.3f, 0.5f, 1.3f, 0f};
        float[] redShadow = {0.2f, 0.3f, 0.5f, 0.2f, 0f, 0f};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertEquals("preset " + i, effects[i], on(f));
            // A delta of 0 demands exactly equal floats.
            assertEquals(contrast[i], f.contrast, 0);
            assertEquals(desaturation[i], f.desaturation, 0);
            assertEquals(redShadow[i], f.redShadow, 0);
        }
    }

    @Test
    public void manualSliderDragSetsItsValue() {
        tap(R.id.tvManual);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlParam).getVisibility());
        assertFalse(a.findViewById(R.id.llPreset).isShown());
        // Idling runs posted work before the bar is read. drag() places its touches by the bar's
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = a.findViewById(R.id.sbRedShadow);
        // Progress 20 matches the redShadow of 0.2 that the default preset set in start(), times
        // 100.
        assertEquals(20, bar.getProgress());
        drag(bar);
        assertTrue("drag moved the bar: " + bar.getProgress(), bar.getProgress() > 50);
        // The filter holds progress divided by 100, for example 75 becomes 0.75.
        assertEquals(bar.getProgress() / 100f, f.redShadow, 0);
        float dragged = f.redShadow;
        bar.setProgress(5); // not from the user: filter unchanged
        assertEquals(dragged, f.redShadow, 0);

        // Brightness reaches past its neutral 1.0.
        tap(R.id.imgvBtnGrey);
        // Dragging the brightness bar to three quarters must give more than 1.2, so the bar's
        // range goes past 1.0.
        shadowOf(Looper.getMainLooper()).idle();
        drag(a.findViewById(R.id.sbGreyBrightness));
        assertTrue("brightness " + f.brightness, f.brightness > 1.2f);
    }

    /** Drags the bar from a fifth to three quarters of its width. */
    private static void drag(SeekBar bar) {
        // All three events share down time t and come 50 ms apart, at 20%, 50% and 75% of the
        // width, halfway down the bar, so the bar sees one gesture: down, move, up.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        float[] xs = {bar.getWidth() * 0.2f, bar.getWidth() * 0.5f, bar.getWidth() * 0.75f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], y, 0));
        }
    }

    @Test
    public void effectBoxSetsItsEffectAfterAPreset() {
        tap(R.id.btn1920); // vignette off, its box still checked
        CheckBox vignette = a.findViewById(R.id.cbVignette);
        // The first click unchecks the box and stores false. Since prefs defaults to true here,
        // the assertion passes only if false was stored. Vignette stays off. The second click
        // turns it on, which gives "11011".
        vignette.performClick();
        assertFalse(vignette.isChecked() || prefs.getBoolean("vignette", true));
        assertEquals("01011", on(f));
        vignette.performClick();
        assertEquals("11011", on(f));
    }

    @Test
    @Config(shadows = MainActivityTest.DeviceGL.class)
    public void eachPreviewBindsTheFilterTexturesOfItsOwnContext() {
        CameraPreviewGLSV camera = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.my_camera_preview);
        CameraPreviewGLSV setting = a.findViewById(R.id.my_setting_preview);
        camera.onSurfaceCreated(null, null);
        int noise = f.noiseTexture[0], canvas = f.canvasTexture[0];
        setting.onSurfaceCreated(null, null);
        setting.onDrawFrame(null);
        assertTrue(f.noiseTexture[0] != noise && f.canvasTexture[0] != canvas);
        camera.onDrawFrame(null);
        assertEquals(noise, f.noiseTexture[0]);
        assertEquals(canvas, f.canvasTexture[0]);
    }

    @Test
    public void twoFingersOnTheRunningPreviewAreTaken() throws Exception {
        CameraPreviewGLSV preview = a.findViewById(R.id.my_setting_preview);
        // The test waits until tvSetting is enabled before sending touches to the preview.
        MainActivityTest.giveSurface(preview);
        MainActivityTest.waitFor(a.findViewById(R.id.tvSetting)::isEnabled);
        // Two pointers, ids 0 and 1, with the second at x 40. The action is ACTION_POINTER_DOWN
        // with pointer index 1 shifted into the action's index bits. A true result means the
        // preview consumed the event.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = 40;
        long t = SystemClock.uptimeMillis();
        assertTrue(preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
    }

    @Test
    public void effectBoxesToggleTheirEffectAndStoreIt() throws Exception {
        int[] boxes = {R.id.cbVignette, R.id.cbEdgelead, R.id.cbLightLeak, R.id.cbGrain, R.id.cbScreen,
                R.id.cbVibration, R.id.cbBorder};
        String[] keys = {"vignette", "edgelead", "lightleak", "grain", "screen", "vibration", "border"};
        // border is read by reflection as an int field, where 1 counts as on.
        java.lang.reflect.Field border = FilmFilterParams.class.getDeclaredField("border");
        border.setAccessible(true);
        // Two rounds take every box off and back on, so both directions are checked and the boxes
        // end as they began.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < boxes.length; i++) {
                CheckBox box = a.findViewById(boxes[i]);
                boolean was = box.isChecked();
                box.performClick();
                boolean now = box.isChecked();
                assertEquals(keys[i], !was, now);
                // The first five boxes match on()'s characters in the same order, vibration
                // matches sineEnabled, and border matches the field being 1.
                boolean effect = i < 5 ? on(f).charAt(i) == '1' : i == 5 ? f.sineEnabled : border.getInt(f) == 1;
                assertEquals(keys[i], now, effect);
                // The default of !now makes this pass only if the stored value equals the box's
                // new state.
                assertEquals(keys[i], now, prefs.getBoolean(keys[i], !now));
            }
        }
    }

    @Test
    public void soundAndRatioPairsStoreAndMainActivityReadsThemBack() {
        tap(R.id.tvSetting);
        // Tapping tvSetting makes the switcher show its second child, the sound and ratio page.
        assertEquals(1, ((ViewSwitcher) a.findViewById(R.id.vsFragmentSetting)).getDisplayedChild());
        CheckBox anV = a.findViewById(R.id.rbAnV), videoOnly = a.findViewById(R.id.rbVideoOnly);
        CheckBox tv = a.findViewById(R.id.rbTV), hd = a.findViewById(R.id.rbHD);
        AppSettings s = AppSettings.getInstance();
        assertTrue(anV.isChecked() && tv.isChecked());
        videoOnly.performClick();
        hd.performClick();
        assertTrue(videoOnly.isChecked() && hd.isChecked());
        assertFalse(anV.isChecked() || tv.isChecked());
        assertFalse(s.isSoundEnabled() || prefs.getBoolean("sound", true));
        assertEquals(169, s.getRatio());
        // Choosing HD stores output as true, and TV stores false.
        assertTrue(prefs.getBoolean("output", false));
        // Tapping the checked box of a pair checks its partner, and the partner's value is stored.
        hd.performClick();
        assertTrue(tv.isChecked() && !hd.isChecked());
        assertEquals(43, s.getRatio());
        assertFalse(prefs.getBoolean("output", true));
        anV.performClick();
        assertTrue(anV.isChecked() && !videoOnly.isChecked());
        assertTrue(s.isSoundEnabled() && prefs.getBoolean("sound", false));

        // MainActivity restores the stored choices on its next start, whatever the filter held.
        prefs.edit().putBoolean("sound", false).putBoolean("output", true).putBoolean("vignette", false)
                .putBoolean("grain", false).putBoolean("screen", true).putBoolean("lightleak", true)
                .putBoolean("edgelead", false).putBoolean("vibration", false).commit();
        RulesTest.setAll(f, true);
        f.sineEnabled = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(s.isSoundEnabled());
        assertEquals(169, s.getRatio());
        assertEquals("00101", on(f));
        assertFalse(f.sineEnabled);
    }
}
