/*
 * Marks text with config-driven styling and a background colour taken from the paint being drawn.
 */
package app.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import theme.SpanConfig;

public class HighlightSpan extends MetricAffectingSpan {
    private final SpanConfig config;

    public HighlightSpan(SpanConfig config) {
        this.config = config;
    }

    private void applyTextStyle(TextPaint paint) {
        this.config.applyHighlight(paint);
    }

    @Override // android.text.style.MetricAffectingSpan
    public void updateDrawState(TextPaint text) {
        applyTextStyle(text);
        // The background is set only when drawing, because it does not change text metrics.
        text.bgColor = this.config.getHighlightColor(text);
    }

    @Override // android.text.style.MetricAffectingSpan
    public void updateMeasureState(TextPaint textPaint) {
        applyTextStyle(textPaint);
    }
}
