/*
 * Fills its whole bounds with one solid separator color, so its size comes entirely from its
 * layout parameters.
 */
package camera.vintage.vhs.video.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import camera.vintage.vhs.video.R;

public class SolSeparate extends View {

    private Paint paint;

    public SolSeparate(Context context) {
        super(context);
        initialize(context);
    }

    public SolSeparate(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SolSeparate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The getColor overload that takes a theme exists only from API 23 (M), so older devices
        // use the one-argument form. A null theme still resolves a plain color value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            paint.setColor(context.getResources().getColor(R.color.color_seperate_s));
        } else {
            paint.setColor(context.getResources().getColor(R.color.color_seperate_s, null));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and height are read on every draw, so the fill follows size changes without
        // storing any size.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
