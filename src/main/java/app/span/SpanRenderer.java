/*
 * render splits the source into lines and classifies each line by the first pattern that matches.
 * It tests them in the fixed order fence, rule, heading, quote, bullet, ordered, then plain text.
 * For each line it appends the visible text, runs inline markup through inline, and lays one or
 * more block spans over that line's range via block. setText then prepares the ordered-item spans
 * against the view, enables link taps and shows the result. Fenced blocks swallow several source
 * lines, so render advances its loop index itself.
 */
package app.span;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import links.LinkClickListener;
import theme.SpanConfig;

/**
 * Turns markdown-like text into the spans of this package and shows it on a TextView: fenced code
 * blocks, rules (---), headings (#), quotes (&gt;), bullets (-, * or +, two spaces a level),
 * ordered items (1.), and inline `code` and [links](url).
 */
public final class SpanRenderer {
    /**
     * Any text after the backticks, such as a language name, is ignored.
     */
    private static final Pattern FENCE = Pattern.compile("^ *```.*$");
    /**
     * The pattern needs three or more of the same character, with optional spaces between them. It
     * is tested before BULLET, because "- - -" would otherwise also match as a bullet.
     */
    private static final Pattern RULE = Pattern.compile("^ *([-*_])( *\\1){2,} *$");
    /**
     * One to six # characters at column 0, then a space. Seven or more fall through to plain text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6}) +(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^ *> ?(.*)$");
    /**
     * Group 1 is the leading indentation, and two spaces make one nesting level.
     */
    private static final Pattern BULLET = Pattern.compile("^( *)[-*+] +(.*)$");
    /**
     * Both "1." and "1)" match, and either is shown with a dot.
     */
    private static final Pattern ORDERED = Pattern.compile("^ *(\\d+)[.)] +(.*)$");
    /**
     * Group 1 is `code`. Groups 2 and 3 are a link's text and URL, and the URL may not contain
     * spaces or ")".
     */
    private static final Pattern INLINE = Pattern.compile("`([^`]+)`|\\[([^\\]]+)]\\(([^)\\s]+)\\)");

    private final SpanConfig config;
    private final LinkClickListener linkClickListener;

    public SpanRenderer(SpanConfig config, LinkClickListener linkClickListener) {
        this.config = config;
        this.linkClickListener = linkClickListener;
    }

    /** Shows the formatted source on the view, with ordered prefixes measured and links clickable. */
    public void setText(TextView view, String source) {
        Spanned text = render(source);
        MeasuredMarginSpan.measureTextWidths(view, text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(text);
    }

    public Spanned render(String source) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // The -1 limit keeps trailing empty strings, so "a\n" yields two lines and the final line
        // break survives.
        String[] lines = source.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            String line = lines[i];
            int start = out.length();
            Matcher m;
            if (FENCE.matcher(line).matches()) {
                StringBuilder code = new StringBuilder();
                // The fence collects every line up to the next fence line, without inline
                // formatting. For example, ["```", "a", "b", "```"] gives the code "a\nb" with i
                // left on 2.
                while (i + 1 < lines.length && !FENCE.matcher(lines[i + 1]).matches()) {
                    code.append(code.length() > 0 ? "\n" : "").append(lines[++i]);
                }
                // This skips the closing fence. Without a closing fence, the block runs to the end
                // of the source and i passes the array's length, which ends the loop.
                i++;
                out.append(code);
                block(out, new BackgroundMarginSpan(config), start);
            } else if (RULE.matcher(line).matches()) {
                block(out, new CenterLineMarginSpan(config), start);
            } else if ((m = HEADING.matcher(line)).matches()) {
                inline(out, m.group(2));
                block(out, new UnderlineMarginSpan(config, m.group(1).length()), start);
            } else if ((m = QUOTE.matcher(line)).matches()) {
                inline(out, m.group(1));
                block(out, new LeadingMarginRectSpan(config), start);
            } else if ((m = BULLET.matcher(line)).matches()) {
                // Integer division rounds down, so 4 spaces give level 2 and 3 spaces give level
                // 1.
                int level = m.group(1).length() / 2;
                inline(out, m.group(2));
                if (level > 0) {
                    // Nested bullets first get a plain indent of level × margin over the same
                    // range, and the bullet span is laid on top of it.
                    block(out, new LeadingMarginSpan.Standard(level * config.getMargin()), start);
                }
                block(out, new BulletMarginSpan(config, level), start);
            } else if ((m = ORDERED.matcher(line)).matches()) {
                inline(out, m.group(2));
                // The number is kept as written, so "07)" is shown as "07.".
                block(out, new MeasuredMarginSpan(config, m.group(1) + "."), start);
            } else {
                inline(out, line);
            }
        }
        return out;
    }

    private static void block(SpannableStringBuilder out, Object span, int start) {
        // An empty line range, such as a rule or an empty heading, gets a no-break space. Android
        // rejects zero-length spans marked EXCLUSIVE_EXCLUSIVE.
        if (out.length() == start) {
            out.append('\u00a0');
        }
        out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Text between matches is copied unchanged. For example, "see [docs](u) now" becomes "see docs
     * now" with a clickable span over "docs" only.
     */
    private void inline(SpannableStringBuilder out, String text) {
        Matcher m = INLINE.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            int start = out.length();
            if (m.group(1) != null) {
                out.append(m.group(1));
                out.setSpan(new HighlightSpan(config), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                out.append(m.group(2));
                out.setSpan(new ClickableUrlSpan(config, m.group(3), linkClickListener), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = m.end();
        }
        // The tail after the last match, or the whole text when nothing matched, is appended as
        // is.
        out.append(text, last, text.length());
    }
}
