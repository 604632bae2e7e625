/*
 * Drives the library screen. onCreateView builds a row of tab buttons, and each button calls
 * showTab, which resets paging, clears the book adapter and points the RecyclerView at either the
 * book adapter or the store adapter. Book tabs fetch pages of 12 from /library, and the store tab
 * fetches /store. Each fetch runs on a new thread and posts its reply to the main thread, which
 * drops replies that arrive after the fragment detached or the tab changed. The library reply also
 * stores reader settings and download records in PrefsStore before the JSON items become
 * BookEntity rows via toBook. The book adapter's receivers are registered between onStart and
 * onStop, and the open methods start ReaderActivity for a book.
 */
package payment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abhinaytrader.learners.R;
import com.spayee.reader.entities.BookEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.library.BookListAdapter;
import app.reader.ReaderActivity;
import app.reader.store.StoreMenuClickListener;
import network.ApiClient;
import network.ApiResponse;
import util.AppUtils;
import util.PrefsStore;

/**
 * The library screen: the "All eBooks", "Downloaded" and "Recent" tabs over one book list, loaded
 * from the reader server a page of 12 at a time, and the "Store" tab listing the store's books with
 * their store menu. It owns the list's adapter, registers its download receivers while started and
 * opens the reader for a book.
 */
public class LibraryHost extends Fragment implements BookListAdapter.BookClickListener {

    public static final String STORE = "Store";
    public static final String[] TABS = {"All eBooks", "Downloaded", "Recent", STORE};
    /**
     * The tab on screen. Each background load compares its reply against this value, so an answer
     * for a tab the user has already left is discarded.
     */
    public String currentTab = TABS[0];
    private BookListAdapter adapter;
    private StoreAdapter storeAdapter;
    private RecyclerView list;
    private TextView emptyView;
    /**
     * The skip of the last requested page, moving in steps of 12 (0, 12, 24, ...). Each tab switch
     * resets it to 0.
     */
    private int offset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(requireContext());
        for (String tab : TABS) {
            Button button = new Button(requireContext());
            button.setText(tab);
            // Each button captures its own tab name, so tapping the tab already shown reloads it
            // from its first page.
            button.setOnClickListener(v -> showTab(tab));
            tabs.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        emptyView = new TextView(requireContext());
        emptyView.setText(R.string.library_empty);
        emptyView.setPadding(32, 32, 32, 32);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);
        list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new BookListAdapter(requireContext(), new ArrayList<>(), this, this);
        storeAdapter = new StoreAdapter(new StoreMenuClickListener(requireActivity()));
        // A height of 0 with weight 1 makes the list take all the space left below the tabs and
        // the empty text.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Loads the first tab during creation, so the views and both adapters must already exist
        // by this point.
        showTab(TABS[0]);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are held only while the fragment is started. onStop unregisters them before
        // calling super, which pairs each registration with one removal.
        adapter.registerReceivers();
    }

    @Override
    public void onStop() {
        adapter.unregisterReceivers();
        super.onStop();
    }

    public void showTab(String tab) {
        currentTab = tab;
        offset = 0;
        // pagingPending is a static field of BookListAdapter, shared by every instance. Clearing
        // it here lets the new tab page even if a request of the old tab is still outstanding.
        BookListAdapter.pagingPending = false;
        emptyView.setVisibility(View.GONE);
        adapter.clearBooks();
        // Only the list's adapter is swapped. Both adapters keep living with the fragment across
        // tab switches.
        list.setAdapter(STORE.equals(tab) ? storeAdapter : adapter);
        if (STORE.equals(tab)) {
            loadStore();
        } else {
            load(tab, 0);
        }
    }

    /** The first book of the page that loadMore asks for next. */
    public int getOffset() {
        return offset;
    }

    /**
     * Does nothing when more is false. Otherwise it moves the offset one page ahead, for example
     * from 0 to 12, and loads that page of the current tab.
     */
    public void loadMore(boolean more) {
        if (more) {
            offset += 12;
            load(currentTab, offset);
        }
    }

    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server for a page of the tab. The reply also carries the organisation's reader
     * settings and the server's download records, which the list's download rules read.
     */
    private void load(String tab, int skip) {
        Map<String, String> params = new HashMap<>();
        params.put("tab", tab);
        params.put("skip", String.valueOf(skip));
        params.put("limit", "12");
        params.put("deviceId", AppUtils.getDeviceId(requireContext()));
        PrefsStore prefs = PrefsStore.getInstance(requireContext());
        Handler main = new Handler(Looper.getMainLooper());
        // The request runs off the main thread. Its result is posted back to the main looper,
        // because the adapter and views are touched only there.
        new Thread(() -> {
            ApiResponse response;
            try {
                response = ApiClient.get("/library", params);
            } catch (IOException e) {
                // A failed call becomes an empty body with the default status, so it takes the
                // same path as any reply. Parsing the empty body then throws JSONException and
                // adds no books.
                response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            }
            // A final copy of the reply, because the lambda below can capture only effectively
            // final variables.
            ApiResponse reply = response;
            main.post(() -> {
                // Drops the reply if the fragment is detached or the user moved to another tab, so
                // a late reply can't fill the wrong list.
                if (!isAdded() || !tab.equals(currentTab)) {
                    return;
                }
                ArrayList<BookEntity> books = new ArrayList<>();
                try {
                    JSONObject page = new JSONObject(reply.getBody());
                    // The settings are read before the books. A missing settings key throws at
                    // once and skips every book of the page.
                    prefs.putString("downloadsPerBook", page.getString("downloadsPerBook"));
                    prefs.putBoolean("readOnlineOnApp", page.getBoolean("readOnlineOnApp"));
                    prefs.setDownloadedBooks(page.getJSONArray("downloadedBooks").toString());
                    JSONArray items = page.getJSONArray("books");
                    for (int i = 0; i < items.length(); i++) {
                        books.add(toBook(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.setBooks(books);
                // Clears the paging flag once the reply is handled, whether parsing succeeded or
                // not.
                BookListAdapter.pagingPending = false;
                // The empty text appears whenever the adapter holds no rows after this reply,
                // which includes a failed request.
                if (adapter.getItemCount() == 0) {
                    showEmptyView();
                }
            });
        }).start();
    }

    /** Asks the server for the store's books and lists them. */
    private void loadStore() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ApiResponse response;
            try {
                // The store is fetched as a whole, with no paging parameters.
                response = ApiClient.get("/store", new HashMap<>());
            } catch (IOException e) {
                response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            }
            ApiResponse reply = response;
            main.post(() -> {
                // The same stale-reply check as in load, keyed on the store tab.
                if (!isAdded() || !STORE.equals(currentTab)) {
                    return;
                }
                ArrayList<BookEntity> books = new ArrayList<>();
                try {
                    JSONArray items = new JSONObject(reply.getBody()).getJSONArray("books");
                    for (int i = 0; i < items.length(); i++) {
                        books.add(toBook(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                storeAdapter.setBooks(books);
                // Unlike load, emptiness is judged from this reply's parsed list.
                if (books.isEmpty()) {
                    showEmptyView();
                }
            });
        }).start();
    }

    /**
     * Reads the book from the resource object nested in each item. id is required and throws when
     * missing; the other fields fall back to optString's empty string. The whole item JSON is kept
     * as text. The last argument is "Remove" when the adapter reports the book as downloaded and
     * "Download" otherwise.
     */
    private BookEntity toBook(JSONObject json) throws JSONException {
        JSONObject resource = json.getJSONObject("spayee:resource");
        String id = resource.getString("id");
        return new BookEntity(id, resource.optString("title"), resource.optString("author"),
                resource.optString("type"), resource.optString("thumbnailUrl"), resource.optString("price"),
                resource.optString("mrp"), json.toString(), adapter.isBookDownloaded(id) ? "Remove" : "Download");
    }

    @Override
    public void onBookClick(BookEntity entity) {
        // A click only shows the book's title and author in a dialog; OK just dismisses it.
        new AlertDialog.Builder(requireContext())
                .setTitle(entity.getTitle())
                .setMessage(entity.getAuthor())
                .setPositiveButton("OK", null)
                .show();
    }

    public void openFixedBook(BookEntity book, boolean offline) {
        open(book, "fixed", offline);
    }

    /**
     * A PDF book is always opened with offline set to true, while the fixed and reflow variants
     * take the flag from the caller.
     */
    public void openPdfBook(BookEntity book) {
        open(book, "pdf", true);
    }

    public void openReflowBook(BookEntity book, boolean offline) {
        open(book, "reflow", offline);
    }

    /**
     * The reader receives the book by getBookIdExist, together with its title, the kind string and
     * the offline flag, as intent extras.
     */
    private void open(BookEntity book, String kind, boolean offline) {
        startActivity(new Intent(requireContext(), ReaderActivity.class)
                .putExtra(ReaderActivity.EXTRA_BOOK_ID, book.getBookIdExist())
                .putExtra(ReaderActivity.EXTRA_TITLE, book.getTitle())
                .putExtra(ReaderActivity.EXTRA_KIND, kind)
                .putExtra(ReaderActivity.EXTRA_OFFLINE, offline));
    }

    /** The store's books, a row each: title, author and the overflow button of the book's store menu. */
    private static class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<BookEntity> books = new ArrayList<>();
        private final View.OnClickListener menu;

        StoreAdapter(View.OnClickListener menu) {
            this.menu = menu;
        }

        /**
         * Copies the given books into its own list and redraws every row, so later changes to the
         * caller's list leave the rows alone.
         */
        void setBooks(ArrayList<BookEntity> books) {
            this.books.clear();
            this.books.addAll(books);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(32, 16, 16, 16);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The title text must stay child 0 and the menu button child 1, because
            // onBindViewHolder finds both by index.
            row.addView(new TextView(parent.getContext()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton more = new ImageButton(parent.getContext());
            more.setImageResource(android.R.drawable.ic_menu_more);
            more.setContentDescription("More");
            // One menu listener is shared by all rows; it receives the tapped button, which
            // carries the bound book.
            more.setOnClickListener(menu);
            row.addView(more);
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            BookEntity book = books.get(position);
            ((TextView) row.getChildAt(0)).setText(book.getTitle() + "\n" + book.getAuthor());
            // Stores the bound book on the button the shared listener receives. Each rebind of a
            // recycled row replaces the tag with the new book.
            row.getChildAt(1).setTag(book);
        }

        @Override
        public int getItemCount() {
            return books.size();
        }
    }
}
