/*
 * Checks rules that need no screen: the filter's toggles and presets, duration formatting, and
 * file listing by extension. on() turns five filter values into a string of "1" and "0", and
 * setAll() puts all five at values on either side of its thresholds. SettingActivityTest imports
 * both helpers. Each preset check begins from setAll, so what an earlier check left in the filter
 * does not matter.
 */
package camera.vintage.vhs.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import camera.vintage.vhs.video.utils.FileLister;
import camera.vintage.vhs.video.utils.MediaUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** On/off of vignette, worn, leak, grain, screen as "1"/"0". */
    static String on(FilmFilterParams f) {
        // Each threshold falls between the two values setAll uses, for example vignette 1.6
        // between 0 and 1.7. setAll(f, true) therefore gives "11111" and setAll(f, false) gives
        // "00000". The characters are in the order vignette, worn, leak, grain, screen.
        return (f.vignette >= 1.6 ? "1" : "0") + (f.worn >= 1.2 ? "1" : "0") + (f.leakAmount >= 0.4 ? "1" : "0")
                + (f.grain >= 0.4 ? "1" : "0") + (f.screen >= 0.4 ? "1" : "0");
    }

    static void setAll(FilmFilterParams f, boolean on) {
        f.vignette = on ? 1.7f : 0;
        f.worn = on ? 1.3f : 0;
        f.leakAmount = on ? 0.5f : 0;
        f.grain = on ? 0.5f : 0;
        f.screen = on ? 1 : 0;
    }

    @Test
    public void togglesFlipAndPresetsSetEffectsFromAnyState() {
        FilmFilterParams f = FilmFilterParams.getInstance(RuntimeEnvironment.getApplication());
        setAll(f, false);
        // Toggling from all off must give all on, and toggling again must give all off, so each
        // toggle crosses its threshold in both directions.
        f.toggleVignette(); f.toggleWorn(); f.toggleLeak(); f.toggleGrain(); f.toggleScreen();
        assertEquals("11111", on(f));
        f.toggleVignette(); f.toggleWorn(); f.toggleLeak(); f.toggleGrain(); f.toggleScreen();
        assertEquals("00000", on(f));

        Runnable[] presets = {f::applyPresetWarm, f::applyPresetCool, f::applyPresetFaded,
                f::applyPresetDefault, f::applyPresetBright};
        // Each string lines up with the preset at the same index. For example, Warm's "01011" has
        // worn, grain and screen on and vignette and leak off. Every preset is run from both
        // all-on and all-off, so it has to set all five effects itself.
        String[] expected = {"01011", "10011", "00011", "10010", "10110"};
        for (int i = 0; i < presets.length; i++) {
            for (boolean start : new boolean[]{true, false}) {
                setAll(f, start);
                presets[i].run();
                assertEquals("preset " + i + " from all " + (start ? "on" : "off"), expected[i], on(f));
            }
        }
    }

    @Test
    public void formatDurationAndSecondsAtTheirBoundaries() {
        // 59999 ms gives "00:59", so partial seconds are dropped. From 3600000 ms the result gains
        // an hours field: 3725000 ms is 1 h 2 min 5 s.
        assertEquals("00:59", MediaUtils.formatDuration(59999));
        assertEquals("01:00", MediaUtils.formatDuration(60000));
        assertEquals("59:59", MediaUtils.formatDuration(3599999));
        assertEquals("01:00:00", MediaUtils.formatDuration(3600000));
        assertEquals("01:02:05", MediaUtils.formatDuration(3725000));
        // formatSeconds uses the same two forms as formatDuration: 3600 s gives "01:00:00", and
        // 3725 s gives "01:02:05".
        assertEquals("01:00", MediaUtils.formatSeconds(60));
        assertEquals("01:01", MediaUtils.formatSeconds(61));
        assertEquals("01:00:00", MediaUtils.formatSeconds(3600));
        assertEquals("01:01:00", MediaUtils.formatSeconds(3660));
        assertEquals("01:02:05", MediaUtils.formatSeconds(3725));
    }

    @Test
    public void fileListerFiltersByExtensionAndGivesNullForMissingFolder() throws Exception {
        File dir = tmp.newFolder("media");
        String d = dir.getPath();
        // An existing but empty folder gives an empty list, not null.
        assertEquals(Collections.emptyList(), FileLister.listImages(d));
        assertEquals(Collections.emptyList(), FileLister.listVideos(d));
        // Matching ignores case ("b.JPEG", "c.Png", "e.MP4") and looks only at the last extension,
        // so "g.jpg.txt" and "f.txt" are excluded.
        for (String n : new String[]{"a.jpg", "b.JPEG", "c.Png", "d.mp4", "e.MP4", "f.txt", "g.jpg.txt"}) {
            new File(dir, n).createNewFile();
        }
        List<String> images = FileLister.listImages(d);
        // The lists are sorted before comparing because their order is not what is being checked.
        // Each entry is the folder path, a slash and the file name.
        Collections.sort(images);
        assertEquals(Arrays.asList(d + "/a.jpg", d + "/b.JPEG", d + "/c.Png"), images);
        List<String> videos = FileLister.listVideos(d);
        Collections.sort(videos);
        assertEquals(Arrays.asList(d + "/d.mp4", d + "/e.MP4"), videos);
        String missing = new File(dir, "none").getPath();
        // A folder that does not exist gives null, which is different from the empty list an empty
        // folder gives.
        assertNull(FileLister.listImages(missing));
        assertNull(FileLister.listVideos(missing));
    }
}
