/*
 * The activity builds a single scrolling TextView and then fills it from one of two sources chosen
 * by the offline extra. Offline books are read synchronously from the per-user download folder.
 * Online books are fetched on a background thread, and the reply is posted back to the main thread
 * before it touches the view. Both paths end in show, which renders the HTML into spans, or else
 * write a plain error line into the same view.
 */
package app.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.spayee.applicationlevel.ApplicationLevel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;
import util.AppUtils;
import util.PrefsStore;

/**
 * Opens one book of the library: a downloaded book from its file on this device (the unpacked
 * folder's index.html, or a PDF book's file), or a book read online from the reader server.
 */
public class ReaderActivity extends AppCompatActivity {

    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_TITLE = "title";
    /** "fixed", "pdf" or "reflow". */
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_OFFLINE = "offline";

    /**
     * This is the only view. Every outcome, including errors, is written into it.
     */
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        contentView = new TextView(this);
        contentView.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        String bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        String kind = getIntent().getStringExtra(EXTRA_KIND);
        // When the offline extra is absent it defaults to false, so the book is fetched online.
        if (getIntent().getBooleanExtra(EXTRA_OFFLINE, false)) {
            openFile(bookId, kind);
        } else {
            openOnline(bookId);
        }
    }

    private void openFile(String bookId, String kind) {
        // Downloaded books sit in a folder named after the current user's id, inside the download
        // path.
        File folder = new File(PrefsStore.getInstance(this).getDownloadPath(""), ApplicationLevel.getInstance().getUserId());
        // A "pdf" book is the single file bookId + ".spk". Any other kind, including a null one,
        // means the unpacked folder's index.html. For example, bookId "42" with kind "reflow"
        // gives <folder>/42/index.html.
        File file = "pdf".equals(kind) ? new File(folder, bookId + ".spk") : new File(folder, bookId + "/index.html");
        try {
            if ("pdf".equals(kind)) {
                // Nothing is read for a PDF book. Only its name and size are shown, and
                // File.length gives 0 for a missing file, so this branch throws no IOException.
                contentView.setText("PDF book " + file.getName() + ", " + file.length() + " bytes");
            } else {
                // The whole page is read into memory and decoded as UTF-8 before it is rendered.
                show(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            contentView.setText("This book could not be opened: " + file);
        }
    }

    private void openOnline(String bookId) {
        // Views may only be touched on the main thread, so results are handed back through a
        // Handler on the main looper.
        Handler main = new Handler(Looper.getMainLooper());
        // Android forbids network calls on the main thread, so the request runs on its own thread.
        new Thread(() -> {
            ApiResponse response;
            try {
                response = ApiClient.get("/book/" + bookId + "/content", new HashMap<>());
            } catch (IOException e) {
                // A transport failure becomes an empty reply with the default status, so it
                // reaches the UI thread through the same check as any other reply.
                response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            }
            // response is reassigned in the catch block, so the lambda captures this final copy
            // instead.
            ApiResponse reply = response;
            main.post(() -> {
                // Only an exact 200 shows the body. Any other status, including the default one
                // used on failure, shows the error line.
                if (reply.getStatusCode() == 200) {
                    show(reply.getBody());
                } else {
                    contentView.setText("This book could not be opened online.");
                }
            });
        }).start();
    }

    private void show(String html) {
        // Compact mode separates block elements with single line breaks.
        contentView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
    }
}
