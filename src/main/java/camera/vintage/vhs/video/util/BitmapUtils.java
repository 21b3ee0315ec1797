package camera.vintage.vhs.video.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * Returns a new bitmap turned clockwise by the given degrees about its centre.
     */
    public static Bitmap rotate(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    /**
     * Mode 1 mirrors the bitmap left to right; together with a half turn that makes the vertical
     * flip that rows read bottom to top by glReadPixels need. Any other mode returns an unchanged
     * copy.
     */
    public static Bitmap transform(Bitmap source, int mode) {
        Matrix matrix = new Matrix();
        if (mode == 1) {
            matrix.preScale(-1.0f, 1.0f);
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }
}
