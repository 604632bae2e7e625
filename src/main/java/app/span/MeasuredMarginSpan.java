/*
 * Draws a fixed text label in the leading margin of a paragraph's first line. The margin grows to
 * fit the label when the label is wider than the configured margin. Calling measureTextWidths
 * before layout stores each label's width in advance, so getLeadingMargin can report the wider
 * margin on the first layout pass.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

import theme.SpanConfig;

import spanutil.SpanUtils;

public class MeasuredMarginSpan implements LeadingMarginSpan {
    private final SpanConfig config;
    /**
     * Label width in pixels, or 0 when the label fits in the configured margin. It is written both
     * by measureTextWidths and by drawing.
     */
    private int measuredWidth;
    private final Paint paint = SpanFactory.newPaint();
    private final String text;

    public MeasuredMarginSpan(SpanConfig config, String text) {
        this.config = config;
        this.text = text;
    }

    /**
     * Finds every span of this type in the text and stores its rounded label width, measured with
     * the view's paint.
     */
    public static void measureTextWidths(TextView view, CharSequence text) {
        MeasuredMarginSpan[] spans;
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            if ((spans = spanned.getSpans(0, text.length(), MeasuredMarginSpan.class)) != null) {
                Paint paint = view.getPaint();
                for (MeasuredMarginSpan span : spans) {
                    span.measuredWidth = (int) (paint.measureText(span.text) + 0.5f);
                }
            }
        }
    }

    @Override // android.text.style.LeadingMarginSpan
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // Runs only on the paragraph's first line, so the label appears once.
        if (first && SpanUtils.isFirstLine(start, text, this)) {
            this.paint.set(paint);
            this.config.applyBase(this.paint);
            int textWidth = (int) (this.paint.measureText(this.text) + 0.5f);
            int margin = this.config.getMargin();
            // A wider label replaces the margin for this draw. Recording it here keeps
            // getLeadingMargin in step on the next layout.
            if (textWidth > margin) {
                margin = textWidth;
                this.measuredWidth = textWidth;
            } else {
                this.measuredWidth = 0;
            }
            // The label ends at the inner edge of the margin. Left-to-right, x 0, margin 40 and
            // width 30 give 10. Right-to-left, x 1080 gives 1050, so the label spans 1050 to 1080.
            int textX = dir > 0 ? (margin * dir) + (x - textWidth) : x + (dir * margin) + (margin - textWidth);
            canvas.drawText(this.text, textX, baseline, this.paint);
        }
    }

    @Override // android.text.style.LeadingMarginSpan
    public int getLeadingMargin(boolean first) {
        // Never smaller than the configured margin.
        return Math.max(this.measuredWidth, this.config.getMargin());
    }
}
