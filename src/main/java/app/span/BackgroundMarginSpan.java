/*
 * Paints a solid background across the whole line width for each line it covers. It also reserves
 * a leading margin taken from SpanConfig and lets the config style the text paint. The colour is
 * fetched on every draw from the line's own paint, so it can follow that paint.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;

import theme.SpanConfig;

public class BackgroundMarginSpan extends MetricAffectingSpan implements LeadingMarginSpan {
    private final SpanConfig config;

    private final Rect rect;

    private final Paint backgroundPaint;

    /**
     * Rect and Paint are allocated once here and reused on every draw, which avoids allocating
     * during drawing.
     */
    public BackgroundMarginSpan(SpanConfig config) {
        this.rect = SpanFactory.newRect();
        this.backgroundPaint = SpanFactory.newPaint();
        this.config = config;
    }

    private void applyTextStyle(TextPaint paint) {
        this.config.applyBackground(paint);
    }

    @Override // android.text.style.LeadingMarginSpan
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setColor(this.config.getBackgroundColor(paint));
        int right = canvas.getWidth();
        // For right-to-left text, x is the right edge of the margin, so the rectangle is shifted
        // to run leftward. For example, x=1000 on a 1080-wide canvas gives left -80 and right
        // 1000. Left-to-right keeps left x and right 1080.
        if (dir <= 0) {
            int oldX = x;
            x -= right;
            right = oldX;
        }
        this.rect.set(x, top, right, bottom);
        canvas.drawRect(this.rect, this.backgroundPaint);
    }

    @Override // android.text.style.LeadingMarginSpan
    public int getLeadingMargin(boolean first) {
        return this.config.getBackgroundMargin();
    }

    @Override // android.text.style.MetricAffectingSpan
    public void updateDrawState(TextPaint textPaint) {
        applyTextStyle(textPaint);
    }

    @Override // android.text.style.MetricAffectingSpan
    public void updateMeasureState(TextPaint textPaint) {
        applyTextStyle(textPaint);
    }
}
