/*
 * Draws a bullet in the leading margin, on the first line of the paragraph only. The bullet is a
 * filled circle, a hollow circle or a filled square, chosen by style. Its size comes from the
 * config and the text height, and it is centred vertically on the text's midline. API levels 24
 * and 25 take a separate horizontal positioning path.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import theme.SpanConfig;

import spanutil.SpanUtils;

public class BulletMarginSpan implements LeadingMarginSpan {
    private SpanConfig config;
    private final Paint paint = SpanFactory.newPaint();
    private final RectF oval = SpanFactory.newRectF();
    private final Rect rect = SpanFactory.newRect();
    private final int style;
    /**
     * Evaluated once at class load; only API levels 24 and 25 take the shifted positioning branch.
     */
    private static final boolean isAndroidN = Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25;

    public BulletMarginSpan(SpanConfig config, int style) {
        this.config = config;
        this.style = style;
    }

    @Override // android.text.style.LeadingMarginSpan
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // Android calls drawLeadingMargin for every line. The isFirstLine check stops the bullet
        // from being repeated on wrapped lines.
        if (first && SpanUtils.isFirstLine(start, text, this)) {
            this.paint.set(paint);
            this.config.applyBase(this.paint);
            // The canvas state is saved and restored in finally, so a failure while drawing cannot
            // leave the canvas altered for later spans.
            int save = canvas.save();
            try {
                int width = this.config.getMargin();
                // Height is descent minus ascent (ascent is negative), rounded. For example,
                // ascent -30 and descent 8 give 38.
                int textHeight = (int) ((this.paint.descent() - this.paint.ascent()) + 0.5f);
                int size = this.config.getBulletSize(textHeight);
                // Centres the bullet within the margin. A margin of 40 and a size of 10 give an
                // offset of 15.
                int offset = (width - size) / 2;
                int left;
                int right;
                if (isAndroidN) {
                    // on API 24 and 25 the bullet position is derived from the layout width
                    int shift = dir < 0 ? x - (layout.getWidth() - (width * this.style)) : (width * this.style) - x;
                    int x1 = x + (offset * dir);
                    int x2 = (dir * size) + x1;
                    int min = Math.min(x1, x2);
                    int dirShift = dir * shift;
                    left = min + dirShift;
                    right = Math.max(x1, x2) + dirShift;
                } else {
                    // Left-to-right starts from x, and right-to-left from x minus the margin. With
                    // x 0, margin 40 and size 10, the bullet spans 15 to 25.
                    left = (dir <= 0 ? x - width : x) + offset;
                    right = left + size;
                }
                // Puts the bullet's centre on the midpoint of ascent and descent. Ascent -30 and
                // descent 8 give (int)(-10.5) = -10, so a size-10 bullet starts 15 above the
                // baseline.
                int bulletTop = baseline + ((int) (((this.paint.descent() + this.paint.ascent()) / 2.0f) + 0.5f)) - (size / 2);
                int bulletBottom = size + bulletTop;
                // Style 0 is a filled oval, 1 is a stroked oval, and any other value is a filled
                // square.
                if (this.style != 0 && this.style != 1) {
                    this.rect.set(left, bulletTop, right, bulletBottom);
                    this.paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(this.rect, this.paint);
                } else {
                    this.oval.set(left, bulletTop, right, bulletBottom);
                    Paint.Style paintStyle = this.style == 0 ? Paint.Style.FILL : Paint.Style.STROKE;
                    this.paint.setStyle(paintStyle);
                    canvas.drawOval(this.oval, this.paint);
                }
            } finally {
                canvas.restoreToCount(save);
            }
        }
    }

    @Override // android.text.style.LeadingMarginSpan
    public int getLeadingMargin(boolean first) {
        return config.getMargin();
    }
}
