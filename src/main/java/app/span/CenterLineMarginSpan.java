/*
 * Draws a horizontal bar through the vertical middle of every line it covers. The bar runs from
 * the margin edge to the canvas edge, and its thickness comes from the config's stroke width. It
 * takes no indent, so text is laid out as if the span were absent.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import theme.SpanConfig;

public class CenterLineMarginSpan implements LeadingMarginSpan {
    private final SpanConfig config;

    private final Rect rect;

    private final Paint linePaint;

    public CenterLineMarginSpan(SpanConfig config) {
        this.rect = SpanFactory.newRect();
        this.linePaint = SpanFactory.newPaint();
        this.config = config;
    }

    @Override // android.text.style.LeadingMarginSpan
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        int right;
        // The centre is taken in integer space from the line's top and bottom.
        int centerY = top + ((bottom - top) / 2);
        this.linePaint.set(paint);
        this.config.applyCenterLine(this.linePaint);
        // The stroke is rounded to a whole pixel, then halved and rounded again. A stroke of 3
        // gives half 2, so the bar is 4 pixels tall.
        float halfStroke = ((int) (this.linePaint.getStrokeWidth() + 0.5f)) / 2.0f;
        int half = (int) (halfStroke + 0.5f);
        // For right-to-left lines, x is the right edge, so the bar runs from x minus the canvas
        // width up to x.
        if (dir > 0) {
            right = canvas.getWidth();
        } else {
            int left = x - canvas.getWidth();
            right = x;
            x = left;
        }
        this.rect.set(x, centerY - half, right, centerY + half);
        canvas.drawRect(this.rect, this.linePaint);
    }

    @Override // android.text.style.LeadingMarginSpan
    public int getLeadingMargin(boolean first) {
        return 0;
    }
}
