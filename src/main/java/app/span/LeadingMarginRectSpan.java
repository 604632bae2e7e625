/*
 * Fills a vertical bar, one config unit wide, inside the leading margin on every line. The text is
 * indented by the config margin.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import theme.SpanConfig;

public class LeadingMarginRectSpan implements LeadingMarginSpan {
    private final SpanConfig config;

    private final Rect rect;

    private final Paint rectPaint;

    public LeadingMarginRectSpan(SpanConfig config) {
        this.rect = SpanFactory.newRect();
        this.rectPaint = SpanFactory.newPaint();
        this.config = config;
    }

    @Override // android.text.style.LeadingMarginSpan
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        int width = this.config.getUnit();
        this.rectPaint.set(paint);
        this.config.applyFill(this.rectPaint);
        // The bar sits one unit in from x. Left-to-right, x 0 with unit 4 gives 4 to 8.
        // Right-to-left, x 1080 gives x1 1076 and x2 1072, which min and max reorder to 1072 to
        // 1076.
        int x1 = x + (dir * width);
        int x2 = (dir * width) + x1;
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        this.rect.set(left, top, right, bottom);
        canvas.drawRect(this.rect, this.rectPaint);
    }

    @Override // android.text.style.LeadingMarginSpan
    public int getLeadingMargin(boolean first) {
        return this.config.getMargin();
    }
}
