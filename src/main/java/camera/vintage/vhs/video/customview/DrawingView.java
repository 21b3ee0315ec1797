/*
 * Draws a focus marker over other views: a white 2-pixel outline rectangle, plus a broken ring of
 * arcs around a point with a dot at its center. Nothing is drawn until setFocusState has supplied
 * the rectangle and the point with visible set to true.
 */
package camera.vintage.vhs.video.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DrawingView extends View {
    private Paint strokePaint;
    private RectF circleBounds;
    private Rect highlightRect;
    private boolean visible = false;
    private Point focusPoint;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);
        visible = false;
    }

    /**
     * focusPoint must not be null, because the arc bounds are computed from it at once. It does
     * not call invalidate, so the caller must trigger the redraw. Example: point (100, 200) gives
     * bounds 70,170 to 130,230, a circle 60 pixels across.
     */
    public void setFocusState(boolean visible, Rect rect, Point focusPoint) {
        this.focusPoint = focusPoint;
        this.visible = visible;
        this.highlightRect = rect;
        circleBounds = new RectF(focusPoint.x - 30, focusPoint.y - 30, focusPoint.x + 30, focusPoint.y + 30);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (visible) {
            canvas.drawRect(highlightRect.left, highlightRect.top, highlightRect.right,
                    highlightRect.bottom, strokePaint);
            // Four 60-degree arcs start at 15, 115, 205 and 295 degrees, which leaves gaps of 40,
            // 30, 30 and 20 degrees between them.
            canvas.drawArc(circleBounds, 15.0F, 60.0F, false, this.strokePaint);
            canvas.drawArc(circleBounds, 115.0F, 60.0F, false, this.strokePaint);
            canvas.drawArc(circleBounds, 205.0F, 60.0F, false, this.strokePaint);
            canvas.drawArc(circleBounds, 295.0F, 60.0F, false, this.strokePaint);
            canvas.drawPoint(focusPoint.x, focusPoint.y, this.strokePaint);
        }
    }
}
