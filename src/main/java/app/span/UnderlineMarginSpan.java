/*
 * Applies config text styling chosen by mode. In modes 1 and 2, it also draws a full-width line
 * along the bottom of the span's last line. The line's thickness comes from the config stroke, and
 * nothing is drawn when that stroke is zero. It adds no indent.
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

import spanutil.SpanUtils;

public class UnderlineMarginSpan extends MetricAffectingSpan implements LeadingMarginSpan {
    private final SpanConfig config;
    /**
     * Selects both the paint styling and whether a bottom line is drawn.
     */
    private final int mode;

    private final Rect rect;

    private final Paint linePaint;

    public UnderlineMarginSpan(SpanConfig config, int mode) {
        this.rect = SpanFactory.newRect();
        this.linePaint = SpanFactory.newPaint();
        this.config = config;
        this.mode = mode;
    }

    private void applyTextStyle(TextPaint paint) {
        this.config.applyUnderlineStyle(paint, this.mode);
    }

    @Override // android.text.style.LeadingMarginSpan
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        int right;
        // Other modes only restyle the text and draw nothing in the margin.
        if (mode == 1 || mode == 2) {
            // Restricting the line to the span's last line puts it once under the whole block, not
            // under every line.
            if (SpanUtils.isLastLine(end, text, this)) {
                this.linePaint.set(paint);
                this.config.applyStroke(this.linePaint);
                float stroke = this.linePaint.getStrokeWidth();
                if (stroke > 0.0f) {
                    // The line fills the bottom stroke-width pixels of the line. Bottom 100 with
                    // stroke 2.4 gives a top of (int)98.1 = 98.
                    int lineTop = (int) ((bottom - stroke) + 0.5f);
                    // For right-to-left lines, x is the right edge, so the rectangle runs from x
                    // minus the canvas width to x.
                    if (dir > 0) {
                        right = canvas.getWidth();
                    } else {
                        int left = x - canvas.getWidth();
                        right = x;
                        x = left;
                    }
                    this.rect.set(x, lineTop, right, bottom);
                    canvas.drawRect(this.rect, this.linePaint);
                }
            }
        }
    }

    @Override // android.text.style.LeadingMarginSpan
    public int getLeadingMargin(boolean first) {
        return 0;
    }

    @Override // android.text.style.MetricAffectingSpan
    public void updateDrawState(TextPaint textPaint) {
        // The same mode-based styling is applied for measuring and drawing, so layout sizes match
        // what is painted.
        applyTextStyle(textPaint);
    }

    @Override // android.text.style.MetricAffectingSpan
    public void updateMeasureState(TextPaint textPaint) {
        applyTextStyle(textPaint);
    }
}
