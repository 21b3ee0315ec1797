/*
 * Checks the launch screen's three entries and how permissions decide where each one leads.
 * launch() finds the launcher activity through the package manager instead of naming a class, and
 * AppStart and StartServerTest reuse it. Each test grants or denies permissions through the
 * application's shadow before it clicks an entry, then reads the started intent or the permission
 * request from the activity's shadow.
 */
package camera.vintage.vhs.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.widget.TextView;

import camera.vintage.vhs.video.activity.GalleryActivity;
import camera.vintage.vhs.video.activity.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String CAMERA = Manifest.permission.CAMERA,
            STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE, AUDIO = Manifest.permission.RECORD_AUDIO;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The activity the merged manifest declares for MAIN/LAUNCHER, set up. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package keeps the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity must resolve. With none or with two the test fails here,
        // before anything is built.
        assertEquals(1, found.size());
        // setup() runs the activity through create, start and resume, so its views are laid out
        // and ready for clicks.
        return Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void entriesShowAndGrantedPermissionsOpenGalleryAndCameraScreens() throws Exception {
        // Adds a camera with id 0 to the shadow camera before MainActivity is built at the end of
        // the test.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity start = launch();
        assertEquals("Create", text(start, R.id.layoutCreate));
        assertEquals("Gallery", text(start, R.id.layoutGallery));
        assertEquals("More apps", text(start, R.id.layoutMoreApps));
        ShadowActivity shadow = shadowOf(start);

        // With only storage granted, Gallery starts GalleryActivity even though camera and audio
        // are denied.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).denyPermissions(CAMERA, AUDIO);
        start.findViewById(R.id.layoutGallery).performClick();
        assertEquals(GalleryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Storage is still granted from above. With all three permissions held, Create starts
        // MainActivity without asking for anything, as the null check below confirms.
        shadowOf(app).grantPermissions(CAMERA, AUDIO);
        start.findViewById(R.id.layoutCreate).performClick();
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadow.getLastRequestedPermission());
        // Building MainActivity from the started intent checks that it sets up without throwing.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void deniedPermissionClosesLaunchScreen() throws Exception {
        // The order matters. With only audio denied, Create must ask for audio alone. Once storage
        // is denied as well, Gallery must ask for storage alone.
        shadowOf(app).grantPermissions(CAMERA, STORAGE);
        shadowOf(app).denyPermissions(AUDIO);
        checkDenial(R.id.layoutCreate, AUDIO);
        shadowOf(app).denyPermissions(STORAGE);
        checkDenial(R.id.layoutGallery, STORAGE);
    }

    /**
     * Launches a fresh activity each time, expects a request for exactly the missing permission,
     * answers it with a denial under the same request code, and expects the launch screen to be
     * finishing.
     */
    private void checkDenial(int entry, String missing) throws Exception {
        Activity start = launch();
        start.findViewById(entry).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        assertArrayEquals(new String[]{missing}, asked.requestedPermissions);
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(start.isFinishing());
    }
}
