/*
 * A URL span whose clicks go to a LinkClickListener with the stored URL, and whose look comes
 * entirely from the config.
 */
package app.span;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import links.LinkClickListener;

import theme.SpanConfig;

public class ClickableUrlSpan extends URLSpan {
    private final SpanConfig config;
    private final LinkClickListener listener;
    private final String url;

    public ClickableUrlSpan(SpanConfig config, String url, LinkClickListener listener) {
        super(url);
        this.config = config;
        this.url = url;
        this.listener = listener;
    }

    @Override // android.text.style.URLSpan, android.text.style.ClickableSpan
    public void onClick(View widget) {
        this.listener.onLinkClick(widget, this.url);
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public void updateDrawState(TextPaint ds) {
        this.config.applyLink(ds);
    }
}
