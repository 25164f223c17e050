/*
 * Line-height span that forces each line it covers to a fixed pixel height by rewriting the ascent
 * and descent of the font metrics.
 */
package app.text;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class FixedLineHeightSpan implements LineHeightSpan {

    public final int lineHeight;

    public FixedLineHeightSpan(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {

        int originHeight = fm.descent - fm.ascent;

        // If original height is not positive, do nothing.
        if (originHeight <= 0) {
            return;
        }

        // Descent is scaled by ratio, so the baseline keeps its relative position, and ascent then
        // makes descent - ascent exactly lineHeight. Example: ascent -40, descent 10, lineHeight
        // 60 gives ratio 1.2, descent 12 and ascent -48.
        float ratio = this.lineHeight * 1.0f / originHeight;

        fm.descent = Math.round(fm.descent * ratio);
        fm.ascent = fm.descent - this.lineHeight;
    }
}
