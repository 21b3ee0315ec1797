/*
 * Tests the launch screen's update check and its more-apps list against one server, started once
 * for the whole class. The update dialog appears when the installed versionCode is below the
 * server's. It does not appear when the versions are equal or when the screen is destroyed before
 * the answer arrives. More apps shows a paged list whose items open store pages.
 */
package camera.vintage.vhs.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import camera.vintage.vhs.video.activity.StartActivity;
import camera.vintage.vhs.video.ui.MoreAppsFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launch screen's two server jobs against the stand-in server (config: version 2, nine listed apps). */
@RunWith(RobolectricTestRunner.class)
public class StartServerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StandIn.stop();
    }

    /**
     * Takes the next started intent and expects a VIEW action with a market details URI for pkg.
     */
    private static void assertStorePage(Activity a, String pkg) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=" + pkg, i.getDataString());
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseUpdateOpensStore() throws Exception {
        Activity start = LaunchTest.launch();
        StandIn.awaitConfigFetch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A new version is available. Update now?",
                ((TextView) dialog.findViewById(R.id.tvUpdateMessage)).getText().toString());
        // Tapping Update must both open the store page and dismiss the dialog.
        dialog.findViewById(R.id.tvUpdate).performClick();
        assertStorePage(start, "camera.vintage.vhs.video");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void equalVersionShowsNoDialog() throws Exception {
        // Setting the installed versionCode to 2, equal to the server's, must show no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("camera.vintage.vhs.video").versionCode = 2;
        LaunchTest.launch();
        StandIn.awaitConfigFetch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void screenClosedDuringTheFetchShowsNoDialog() throws Exception {
        // The activity is destroyed before the fetch is awaited, so the answer arrives for a
        // closed screen.
        Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
        StandIn.awaitConfigFetch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreAppsPagesOtherAppsOpenTheirStorePagesAndClose() throws Exception {
        AppCompatActivity start = (AppCompatActivity) LaunchTest.launch();
        FragmentManager fm = start.getSupportFragmentManager();
        // Two taps must still leave only one MoreAppsFragment.
        for (int tap = 0; tap < 2; tap++) {
            start.findViewById(R.id.layoutMoreApps).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof MoreAppsFragment).count());
        ViewPager pager = start.findViewById(R.id.vpApps);
        // Waits up to 100 times 100 ms, about 10 s, for the list from the server, idling the main
        // looper each time so posted results reach the pager.
        for (int i = 0; i < 100 && pager.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, pager.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Each pager page is a RecyclerView. The first holds six items and the second holds two.
        RecyclerView first = (RecyclerView) pager.getChildAt(0), second = (RecyclerView) pager.getChildAt(1);
        assertEquals(6, first.getAdapter().getItemCount());
        assertEquals(2, second.getAdapter().getItemCount());
        first.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertStorePage(start, "com.example.retrocam");
        start.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Close must remove the fragment tagged "more_app".
        assertNull(fm.findFragmentByTag("more_app"));
    }
}
