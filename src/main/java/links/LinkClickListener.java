package links;

import android.view.View;

/** Receives the url of a link that was clicked in formatted text. */
public interface LinkClickListener {
    void onLinkClick(View view, String url);
}
