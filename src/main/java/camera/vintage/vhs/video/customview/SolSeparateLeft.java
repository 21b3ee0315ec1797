/*
 * Draws a vertical separator band that shades from clear to black and back, with a thin line in
 * the separator color at the darkest column, four fifths of the way across. The band's width comes
 * from the separate_v dimension, not from the view's measured width. Any part of the view wider
 * than that stays unpainted, and a narrower view clips the band. Both shaders are built once and
 * swapped on one shared paint during each draw.
 */
package camera.vintage.vhs.video.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import camera.vintage.vhs.video.R;

public class SolSeparateLeft extends View {

    private Paint paint;
    private Paint gradientPaint;
    private double width;
    private Shader leftShader;
    private Shader rightShader;

    public SolSeparateLeft(Context context) {
        super(context);
        initialize(context);
    }

    public SolSeparateLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SolSeparateLeft(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // getDimension returns pixels already scaled for the screen. Every x coordinate below is
        // derived from it. Example: 10 px puts the split at (int)(10 * 4 / 5) = 8, and 7 px at
        // (int) 5.6 = 5.
        width = context.getResources().getDimension(R.dimen.separate_v);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            paint.setColor(context.getResources().getColor(R.color.color_seperate));
        } else {
            paint.setColor(context.getResources().getColor(R.color.color_seperate, null));
        }

        gradientPaint = new Paint();
        gradientPaint.setDither(true);
        // The left gradient goes from clear to opaque black over the first four fifths, and the
        // right one from black back to clear over the last fifth, so they meet at full black.
        leftShader = new LinearGradient(0, 0, (int) (width * 4 / 5), 0, 0x00000000, 0xff000000, Shader.TileMode.MIRROR);
        rightShader = new LinearGradient((int) (width * 4 / 5), 0, (int) width, 0, 0xff000000, 0x00000000, Shader.TileMode.MIRROR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Both halves share gradientPaint, so each setShader must come right before its drawRect.
        gradientPaint.setShader(leftShader);
        canvas.drawRect(0, 0, (int) (width * 4 / 5), height, gradientPaint);

        gradientPaint.setShader(rightShader);
        canvas.drawRect((int) (width * 4 / 5), 0, (int) width, height, gradientPaint);

        // The line is drawn last so it sits on top of the black peak where the two gradients meet.
        canvas.drawLine((int) (width * 4 / 5), 0, (int) (width * 4 / 5), height, paint);
    }
}
