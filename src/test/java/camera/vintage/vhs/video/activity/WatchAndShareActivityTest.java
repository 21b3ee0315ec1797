/*
 * Checks the media viewer, opened with a path and a type extra of 1000 for a photo or 1001 for a
 * video. The photo test writes an 8x6 PNG and clicks the share row twice. First, with no target
 * app present, it expects a store-page intent; then, after a launcher activity is registered for
 * that package, a send intent carrying a file-provider URI. The video test registers player and
 * metadata data for a 95400 ms, 1920x1080 clip and captures the created MediaPlayer. It then runs
 * the GL view's renderer callbacks by hand and drives play, pause, seek, volume, stretch and
 * teardown through clicks and synthetic touches.
 */
package camera.vintage.vhs.video.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.vintage.vhs.video.DisplayMediaGLSV;
import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.utils.Paths;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WatchAndShareActivityTest {

    static ActivityController<WatchAndShareActivity> open(String path, int type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WatchAndShareActivity.class)
                .putExtra("path", path).putExtra("type", type);
        // setup() takes the activity through create, start and resume, so the returned
        // controller's activity is already showing.
        return Robolectric.buildActivity(WatchAndShareActivity.class, i).setup();
    }

    static int icon(Activity a, int id) {
        // Returns the resource id the ImageView's current drawable was created from, which is how
        // the play and size icons are compared.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends down at (x1,y1), a move to (x2,y2) 50 ms later and up there at 100 ms, all sharing
     * down time t.
     */
    static void touch(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void photoShowsAndShareOpensTheAppOrItsStorePage() throws Exception {
        new File(Paths.imageDir).mkdirs();
        String path = Paths.imageDir + "share.png";
        FileOutputStream out = new FileOutputStream(path);
        // A blank bitmap is enough, since only visibility and the 8-pixel width are checked.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        WatchAndShareActivity a = open(path, 1000).get();
        ImageView shown = a.findViewById(R.id.imgvMediaDisplay);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(8, shown.getDrawable().getIntrinsicWidth());

        // With no activity for the target package, sharing falls back to a view intent on that
        // package's store page.
        a.findViewById(R.id.rlImageFacebook).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.facebook.katana"), store.getData());

        ComponentName fb = new ComponentName("com.facebook.katana", "com.facebook.katana.Main");
        // An activity with a MAIN/LAUNCHER filter makes the package resolvable, so the next click
        // sends the photo instead.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(fb);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(fb, launcher);
        a.findViewById(R.id.rlImageFacebook).performClick();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        // The photo is shared through the app's file-provider authority as a content URI.
        assertEquals(Uri.parse("content://camera.vintage.vhs.video.fileprovider/app/vintage_images/share.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videoPlaysPausesSeeksFollowsVolumeAndStretches() throws Exception {
        new File(Paths.videoDir).mkdirs();
        String path = Paths.videoDir + "clip.mp4";
        new File(path).createNewFile();
        // MediaInfo(95400, 0) gives a 95400 ms duration with no preparation delay; the metadata
        // retriever gets the same duration and a 1920x1080 size for the raw path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(95400, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "95400");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        final MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the player the activity creates so its shadow state can be read later.
        ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = p);
        ActivityController<WatchAndShareActivity> c = open(path, 1001);
        WatchAndShareActivity a = c.get();
        // Robolectric's GLSurfaceView never calls its renderer: call it as the GL thread would.
        DisplayMediaGLSV gl = a.findViewById(R.id.my_video_view);
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 640, 480);
        TextView duration = a.findViewById(R.id.tvDuration);
        // 95400 ms shows as 01:35; the label is filled off the main thread, so it is polled up to
        // 200 rounds of 50 ms.
        for (int i = 0; i < 200 && !"01:35".equals(duration.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("01:35", duration.getText().toString());
        // setMediaPlayer queued its hand-over on the GL thread; an event queued after it runs after it.
        CountDownLatch handedOver = new CountDownLatch(1);
        gl.queueEvent(handedOver::countDown);
        assertTrue(handedOver.await(10, TimeUnit.SECONDS));
        ShadowMediaPlayer sp = shadowOf(player[0]);
        // a new size (as on rotation) releases the surface of the old one
        Field surface = DisplayMediaGLSV.class.getDeclaredField("surface");
        surface.setAccessible(true);
        Surface old = (Surface) surface.get(gl);
        gl.onSurfaceChanged(null, 480, 640);
        assertFalse(old.isValid());
        assertTrue(((Surface) surface.get(gl)).isValid());

        a.findViewById(R.id.imgvPlayCenter).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, sp.getState());
        assertEquals(R.drawable.ic_pause, icon(a, R.id.imgvPlay));
        // Draws once, announces a new frame, then draws again, running the render path before and
        // after a frame is pending.
        gl.onDrawFrame(null);
        gl.onFrameAvailable(null);
        gl.onDrawFrame(null);
        a.findViewById(R.id.rlPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, sp.getState());
        assertEquals(R.drawable.ic_play, icon(a, R.id.imgvPlay));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgvPlayCenter).getVisibility());

        SeekBar bar = a.findViewById(R.id.sbPlay);
        // A tap at the bar's horizontal middle; start and end x are equal, so the move does not
        // shift it.
        touch(bar, bar.getWidth() / 2f, 1, bar.getWidth() / 2f, 1);
        // the touch scheduled a traversal whose barrier holds the player's seek-complete message
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Progress counts whole seconds of the 95 s clip, so the middle is about 47, within 5 for
        // padding. The player position must equal progress times 1000 ms.
        assertEquals(47, bar.getProgress(), 5);
        assertEquals(bar.getProgress() * 1000, player[0].getCurrentPosition());

        SeekBar volume = a.findViewById(R.id.sbVolume);
        int h = volume.getHeight();
        // Drags from near the bottom up to a quarter of the height; the bar is expected to rise
        // upward, so it lands near three quarters of max.
        touch(volume, 1, h - 2, 1, h / 4f);
        assertEquals(0.75 * volume.getMax(), volume.getProgress(), 1.5);
        // Both channels must get progress divided by max as their volume.
        assertEquals((float) volume.getProgress() / volume.getMax(), sp.getLeftVolume(), 1e-6);
        assertEquals(sp.getLeftVolume(), sp.getRightVolume(), 0);

        View side = a.findViewById(R.id.llActionGallery), sep = a.findViewById(R.id.separateVertical);
        // Stretching hides the side actions and separator and shows the shrink icon; a second
        // click restores both and the stretch icon.
        a.findViewById(R.id.rlSize).performClick();
        assertEquals(View.GONE, side.getVisibility());
        assertEquals(View.GONE, sep.getVisibility());
        assertEquals(R.drawable.ic_shink, icon(a, R.id.imgvSize));
        a.findViewById(R.id.rlSize).performClick();
        assertEquals(View.VISIBLE, side.getVisibility());
        assertEquals(View.VISIBLE, sep.getVisibility());
        assertEquals(R.drawable.ic_stretch, icon(a, R.id.imgvSize));

        // Tearing the screen down must release the player, leaving it in the END state.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, sp.getState());
    }
}
