/*
 * Drives the gallery screen under Robolectric against real files. Each test fills the image and
 * video folders, builds the activity, then clicks, long-presses or taps dialog buttons. It then
 * checks the grid's item count, the empty-folder message, the viewer intent started, the files
 * left on disk and the stored guide flags. The helpers follow one order: folder() sets the disk
 * contents before the activity is built or a tab is tapped. grid() then drains the main looper and
 * lays the list out so its view holders exist, and only after that can item() find a row.
 */
package camera.vintage.vhs.video.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.utils.Paths;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * The three image names sort A before B before C; the first test creates them out of order and
     * expects the grid to list them C, B, A.
     */
    static final String A = Paths.imageDir + "/vintage_2026-01-01-10-00-00.png";
    static final String B = Paths.imageDir + "/vintage_2026-01-02-10-00-00.png";
    static final String C = Paths.imageDir + "/vintage_2026-01-03-10-00-00.png";

    // The guide threads call View.setAnimation off the UI thread, as a device allows; Robolectric's
    // stand-in animation runner needs a Looper there, the real View code does not.
    @Before
    public void realAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    // Real animations only end when views are drawn, which would hold back other tests' fades.
    @After
    public void standInAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /**
     * Replaces a folder's contents: creates it if needed, deletes every file directly in it, then
     * creates an empty file for each name. With no names it just leaves the folder empty.
     */
    static void folder(String dir, String... names) throws Exception {
        File d = new File(dir);
        d.mkdirs();
        for (File f : d.listFiles()) f.delete();
        for (String n : names) new File(d, n).createNewFile();
    }

    static RecyclerView grid(GalleryActivity a) {
        // Posted main-thread work runs first so the adapter holds the latest listing. The list is
        // never laid out on its own here, so it is measured and laid out at 480x800 by hand;
        // without that, no view holders are bound and item() fails.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.rvListMedia);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    static View item(RecyclerView rv, int i) {
        // Throws a NullPointerException when position i has no bound holder, so a fresh grid()
        // call must follow any change that rebinds the list.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static void guideShows(GalleryActivity a) throws Exception {
        View guide = a.findViewById(R.id.rlGuide);
        // The guide is shown from another thread, so this polls up to 100 rounds of 50 ms, about
        // five seconds, draining the main looper each round so posted visibility changes land.
        for (int i = 0; i < 100 && guide.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, guide.getVisibility());
    }

    @Test
    public void tabsListTheirFoldersAndTapOpensTheViewer() throws Exception {
        // notes.txt checks that a non-image file is left out: four files are on disk and three
        // items are expected.
        folder(Paths.imageDir, new File(B).getName(), new File(C).getName(), new File(A).getName(), "notes.txt");
        folder(Paths.videoDir);
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView rv = grid(a);
        TextView noData = a.findViewById(R.id.tvNoData);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("", noData.getText().toString());
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            item(rv, i).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(WatchAndShareActivity.class.getName(), next.getComponent().getClassName());
            // The type extra is 1000 for a photo here and 1001 for a video further down.
            assertEquals(1000, next.getIntExtra("type", 0));
            shown[i] = next.getStringExtra("path");
        }
        // Newest first.
        assertArrayEquals(new String[]{C, B, A}, shown);

        // Switching to the video tab while the video folder is empty must clear the grid and show
        // the video message.
        a.findViewById(R.id.imgvVideo).performClick();
        rv = grid(a);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals("No videos to display.", noData.getText().toString());

        // The folder is refilled before the tab is tapped again, so the test expects each tap to
        // re-read the disk rather than keep the earlier listing.
        folder(Paths.videoDir, "clip.mp4");
        a.findViewById(R.id.imgvVideo).performClick();
        rv = grid(a);
        item(rv, 0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Paths.videoDir + "/clip.mp4", next.getStringExtra("path"));
        assertEquals(1001, next.getIntExtra("type", 0));

        // Emptying the image folder and going back to the photo tab checks the photo message.
        folder(Paths.imageDir);
        a.findViewById(R.id.imgvPhoto).performClick();
        assertEquals(0, grid(a).getAdapter().getItemCount());
        assertEquals("No images to display.", noData.getText().toString());
    }

    @Test
    public void longPressSelectsAllAndDeleteAsksFirst() throws Exception {
        folder(Paths.imageDir, new File(A).getName(), new File(B).getName());
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView rv = grid(a);
        // A long press on one item puts every item into selection mode, shown by the delete icon
        // on each row.
        item(rv, 0).performLongClick();
        rv = grid(a);
        for (int i = 0; i < 2; i++)
            assertEquals(View.VISIBLE, item(rv, i).findViewById(R.id.imgvDelete).getVisibility());
        // A plain click during selection leaves selection mode instead of opening the viewer, so
        // no activity starts and the icons hide.
        item(rv, 1).performClick();
        rv = grid(a);
        assertNull(shadowOf(a).getNextStartedActivity());
        for (int i = 0; i < 2; i++)
            assertEquals(View.GONE, item(rv, i).findViewById(R.id.imgvDelete).getVisibility());

        item(rv, 0).performLongClick();
        rv = grid(a);
        item(rv, 0).findViewById(R.id.imgvDelete).performClick();
        // Cancel must leave both the grid and the folder at two files.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        assertEquals(2, grid(a).getAdapter().getItemCount());
        assertEquals(2, new File(Paths.imageDir).list().length);

        rv = grid(a);
        item(rv, 0).findViewById(R.id.imgvDelete).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // OK closes the dialog and removes one file from disk, not only from the list.
        d.findViewById(R.id.tvOk).performClick();
        assertFalse(d.isShowing());
        assertEquals(1, grid(a).getAdapter().getItemCount());
        assertEquals(1, new File(Paths.imageDir).list().length);
    }

    @Test
    public void dontShowAgainStoresTheGuideOnScreen() throws Exception {
        folder(Paths.imageDir, new File(A).getName());
        // Clearing the package-named preferences leaves both guide flags unset, so the first guide
        // appears at launch.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("camera.vintage.vhs.video", 0);
        prefs.edit().clear().commit();
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView rv = grid(a);
        guideShows(a);
        a.findViewById(R.id.tvDont).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rlGuide).getVisibility());
        // Only the flag of the guide on screen is stored as false; guide_2 still reads the default
        // true until the selection guide is dismissed.
        assertFalse(prefs.getBoolean("guide_1", true));
        assertTrue(prefs.getBoolean("guide_2", true));

        // A long press brings up the second guide, whose dismissal stores guide_2.
        item(rv, 0).performLongClick();
        guideShows(a);
        a.findViewById(R.id.tvDont).performClick();
        assertFalse(prefs.getBoolean("guide_2", true));
    }
}
