/*
 * Shows text without wrapping and instead narrows it horizontally until its widest line fits the
 * measured width.
 */
package ru.dorlenix.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public final class SimDetailsView extends TextView {
    public SimDetailsView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setHorizontallyScrolling(true);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width left for text after padding.
        float available = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                - getPaddingRight();
        float widest = 0;
        for (String line : getText().toString().split("\n")) {
            // measureText includes the current scale, so dividing by it gives the unscaled width.
            widest = Math.max(widest, getPaint().measureText(line) / getTextScaleX());
        }
        // Keeps a 4-pixel margin; e.g. available 300 and widest 400 give scale 0.74, and text that
        // fits goes back to scale 1.
        float fit = available > 0 && widest > available - 4
                ? (available - 4) / widest : 1;
        // Tiny float differences are ignored, so the scale is not reset on every measure pass.
        if (Math.abs(getTextScaleX() - fit) > 0.0001f) setTextScaleX(fit);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
