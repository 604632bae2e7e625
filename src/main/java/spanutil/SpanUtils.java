package spanutil;

import android.text.Spanned;

/** Tells a leading-margin span whether the line being drawn is the first or the last one it covers. */
public final class SpanUtils {
    private SpanUtils() {
    }

    public static boolean isFirstLine(int start, CharSequence text, Object span) {
        return text instanceof Spanned && ((Spanned) text).getSpanStart(span) == start;
    }

    /** The line's end counts the line break that follows the span's text. */
    public static boolean isLastLine(int end, CharSequence text, Object span) {
        if (!(text instanceof Spanned)) {
            return false;
        }
        int spanEnd = ((Spanned) text).getSpanEnd(span);
        return spanEnd == end || spanEnd == end - 1;
    }
}
