/*
 * A Button that sets its typeface to the wrmageda_wide.ttf asset font in each constructor, so it
 * looks the same whether it is built in code or inflated from XML, with or without a default style
 * attribute.
 */
package camera.vintage.vhs.video.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class SolButton extends Button {
    public SolButton(Context context) {
        super(context);
        applyFont(context);
    }

    public SolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public SolButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "wrmageda_wide.ttf");
        setTypeface(myTypeface);
    }
}
