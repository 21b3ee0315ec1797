/*
 * Extends CheckBox and sets its typeface to the wrmageda_wide.ttf asset font in each constructor,
 * so it is styled the same when built in code or inflated. Because its base is CheckBox, each
 * instance toggles on its own.
 */
package camera.vintage.vhs.video.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class SolRadioButton extends CheckBox {
    public SolRadioButton(Context context) {
        super(context);
        applyFont(context);
    }

    public SolRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public SolRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "wrmageda_wide.ttf");
        setTypeface(myTypeface);
    }
}
