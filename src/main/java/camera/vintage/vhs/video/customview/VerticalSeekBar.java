package camera.vintage.vhs.video.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out and drawn turned a quarter turn anticlockwise, so 0 is at the bottom. Touches
 * are handed to SeekBar's own handling, mapped onto its horizontal track, so listeners hear drags
 * with fromUser true.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed from the turned size again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The height from the bottom, as a fraction, becomes the same fraction of the track's width.
        float fraction = 1.0f - event.getY() / getHeight();
        int track = getWidth() - getPaddingLeft() - getPaddingRight();
        MotionEvent turned = MotionEvent.obtain(event);
        turned.setLocation(getPaddingLeft() + fraction * track, event.getX());
        boolean handled = super.onTouchEvent(turned);
        turned.recycle();
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        return handled;
    }
}
