/*
 * Launches the app's launcher activity while StandIn's server runs, waits for the config fetch,
 * prints the text of every non-empty TextView in the launch window and in any showing dialog, and
 * saves both as one PNG side by side. The server is stopped in the finally block even when the
 * launch, the drawing or the file write throws.
 */
package camera.vintage.vhs.video;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start (README): launch screen against the stand-in server, printed and saved as target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandIn.start();
        try {
            Activity start = LaunchTest.launch();
            // This advances the main looper and waits for the serial AsyncTask queue, so any
            // dialog that the fetch's answer opens is already showing before anything is drawn.
            StandIn.awaitConfigFetch();
            View screen = start.getWindow().getDecorView();
            System.out.println("Launch screen shows:");
            print(screen);
            // Left: the launch screen; right: the same with the update dialog on top when it shows.
            int w = screen.getWidth(), h = screen.getHeight();
            // The bitmap is twice the window width, for example 2160 by 1920 for a 1080 by 1920
            // window, so it can hold two copies of the screen.
            Bitmap png = Bitmap.createBitmap(2 * w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(png);
            screen.draw(canvas);
            // Moving the origin by w makes the second draw land in the right half.
            canvas.translate(w, 0);
            screen.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("Update dialog shows:");
                print(window);
                // The clip is in the translated coordinates, so it confines the dimming and the
                // dialog to the right half. The dialog is centred there: a 900 wide dialog on a
                // 1080 wide screen is offset by 90.
                canvas.clipRect(0, 0, w, h);
                canvas.drawColor(0x99000000);
                canvas.translate((w - window.getWidth()) / 2f, (h - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            // The path is relative to the working directory, so target/ must already exist or the
            // stream cannot be opened.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            StandIn.stop();
        }
    }

    /**
     * Walks the tree depth first, parents before their children. The loop's instanceof check ends
     * it at once for any view that is not a ViewGroup.
     */
    private static void print(View v) {
        if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println("  " + ((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
