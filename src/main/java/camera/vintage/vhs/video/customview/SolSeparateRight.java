/*
 * Draws a vertical separator that mirrors SolSeparateLeft. The shade rises from clear to black
 * over the first fifth of the separate_v width, then fades back to clear over the remaining four
 * fifths. A thin line in the separator color marks the darkest column. Painting is bounded by that
 * dimension rather than by the view's own width. Both gradients are built once and swapped on a
 * single paint as each half is drawn.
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

public class SolSeparateRight extends View {

    private Paint strokePaint;
    private Paint gradientPaint;
    private double separatorWidth;
    private Shader leftShader;
    private Shader rightShader;

    public SolSeparateRight(Context context) {
        super(context);
        initialize(context);
    }

    public SolSeparateRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SolSeparateRight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // Pixel width of the band, and the source of every x coordinate below. Example: 10 px puts
        // the split at (int)(10 * 1 / 5) = 2, and 12 px gives (int) 2.4 = 2 as well.
        separatorWidth = context.getResources().getDimension(R.dimen.separate_v);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            strokePaint.setColor(context.getResources().getColor(R.color.color_seperate));
        } else {
            strokePaint.setColor(context.getResources().getColor(R.color.color_seperate, null));
        }

        gradientPaint = new Paint();
        gradientPaint.setDither(true);
        // Each drawRect covers exactly its own gradient's span, so the MIRROR tiling never shows.
        leftShader = new LinearGradient(0, 0, (int) (separatorWidth * 1 / 5), 0, 0x00000000, 0xff000000, Shader.TileMode.MIRROR);
        rightShader = new LinearGradient((int) (separatorWidth * 1 / 5), 0, (int) separatorWidth, 0, 0xff000000, 0x00000000, Shader.TileMode.MIRROR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Both halves share gradientPaint, so each setShader must come before the drawRect that
        // uses it.
        gradientPaint.setShader(leftShader);
        canvas.drawRect(0, 0, (int) (separatorWidth * 1 / 5), height, gradientPaint);

        gradientPaint.setShader(rightShader);
        canvas.drawRect((int) (separatorWidth * 1 / 5), 0, (int) separatorWidth, height, gradientPaint);

        // The line is drawn last so it stays visible on top of the black peak.
        canvas.drawLine((int) (separatorWidth * 1 / 5), 0, (int) (separatorWidth * 1 / 5), height, strokePaint);
    }
}
