/*
 * Shows a list of books in a RecyclerView and carries each one through its offline life: a
 * download through the system DownloadManager, unpacking of the .spk archive, a report to the
 * server, a copy of the book's JSON in a per-user offline list, and removal again. A download goes
 * in order: startBookDownload enqueues the file and saves a pending record in PrefsStore. The
 * completion broadcast, refreshList or refreshPendingDownload then read that record and call
 * onDownloadSuccess or onDownloadFailed, and updateDownloadStatusOnServer finishes the work on a
 * background thread before onDownloadCompleted marks the row. Each BookEntity's status text
 * ("Download", "Downloading", "Remove") is both what the row's button shows and what its click
 * handler dispatches on. State is shared with other screens through the static flags in
 * DownloadState and pagingPending, and the broadcast path runs only after registerReceivers, which
 * unregisterReceivers pairs with.
 */
package app.library;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.abhinaytrader.learners.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.spayee.applicationlevel.ApplicationLevel;
import com.spayee.reader.entities.BookEntity;

import util.AppConstants;
import util.AppLog;
import util.AppUtils;
import util.PrefsStore;
import util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payment.DownloadState;
import payment.LibraryHost;
import storage.LocalJsonStore;
import network.ApiClient;
import network.ApiResponse;

/**
 * The adapter does all its work with one list of BookEntity rows and one Context; its rows are
 * always BookViewHolder, and list changes are signalled with notifyDataSetChanged rather than
 * item-level notifications.
 */
public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One spinner shared by the remove task and the server-update task: onPreExecute builds it
     * only when null and shows it only when hidden, and onPostExecute sets it back to null after
     * dismissing it, so the next task builds a fresh one with its own message.
     */
    ProgressDialog progressDialog;
    /**
     * Static, so one value holds for all instances. requestMoreBooks sets it before asking the
     * host for the next page; while it is true, bind requests no further page and setBooks only
     * notifies instead of running refreshList.
     */
    public static boolean pagingPending = false;
    private ArrayList<BookEntity> books;
    private Context context;
    private LibraryHost host;
    private RequestManager glideManager;
    private PrefsStore prefs;
    /**
     * Id of the book whose download this instance enqueued; the completion receiver reports
     * success or failure for this id, not for the id in the stored pending record.
     */
    private String pendingBookId;
    /**
     * Address appended to the limit alerts: the "supportEmailBCC" preference, or
     * AppConstants.SUPPORT_EMAIL when that preference is empty.
     */
    private String supportEmail;
    /**
     * From the "readOnlineOnApp" preference; onReadClicked lets a fixed-layout book open online
     * when this is true, even after its download limit is reached.
     */
    private boolean canReadOnline = true;
    private DownloadManager downloadManager;
    private BroadcastReceiver downloadClickReceiver;
    private BroadcastReceiver downloadCompleteReceiver;
    private ApplicationLevel app;
    /**
     * Book id and DownloadManager id of the stored pending download, filled by
     * loadPendingDownload; "" and -1 mean none is known, and clearPendingState sets them back to
     * these values.
     */
    String pendingBookIdExist = "";
    long pendingDownloadId = -1;
    /**
     * JSON of the book being downloaded. startBookDownload fills it, savePendingDownload puts it
     * in the pending record, and addBookToOfflineList writes it to the offline list and empties it
     * once that save succeeds.
     */
    private String pendingBookJson = "";
    /**
     * Book id that onDownloadSuccess is handling right now; it lets a second success report for
     * the same id be dropped, and the server-update task resets it when it finishes.
     */
    private String updatingBookId = "";
    private String downloadUrl = "";
    /**
     * Id returned by DownloadManager.enqueue in this instance, -1 until a download is started
     * here. While it is -1 the receivers fall back to the stored pending record; clearPendingState
     * leaves it as it is.
     */
    private long downloadId = -1;
    private final BookClickListener clickListener;

    /**
     * Settings are read once here, so a later change to "readOnlineOnApp" or to the support
     * address is only seen by a newly built adapter.
     */
    public BookListAdapter(Context context, ArrayList<BookEntity> books, LibraryHost host, BookClickListener clickListener) {
        this.supportEmail = "";
        this.books = books;
        this.context = context;
        this.host = host;
        this.clickListener = clickListener;
        this.prefs = PrefsStore.getInstance(context);
        this.canReadOnline = prefs.getBoolean("readOnlineOnApp");
        String email = prefs.getString("supportEmailBCC");
        if (email.length() == 0) {
            email = AppConstants.SUPPORT_EMAIL;
        }
        this.supportEmail = email;
        this.glideManager = Glide.with(context);
        this.app = ApplicationLevel.getInstance();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * The position doubles as the id, so an id follows the slot and not the book when rows are
     * added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * On the "All eBooks" tab the new books are appended, because that tab is filled page by page;
     * on other tabs the given list object itself replaces the current one, so caller and adapter
     * then share it. Example: "All eBooks" with 12 rows plus 12 new gives 24; "Recent" with 12
     * rows and 5 new gives 5.
     */
    public void setBooks(ArrayList<BookEntity> books) {

        if (this.host.currentTab.equalsIgnoreCase("All eBooks")) {
            if (this.books == null) {
                this.books = new ArrayList<BookEntity>();
            }
            this.books.addAll(books);
        } else
            this.books = books;

        // A load of "All eBooks" with no page request pending goes through refreshList, so a
        // stored pending download is matched to its row; a page load or another tab is only
        // redrawn.
        if (this.host.currentTab.equalsIgnoreCase("All eBooks") && !BookListAdapter.pagingPending)
            this.refreshList();
        else
            this.notifyDataSetChanged();
    }

    /**
     * Ignored on every tab but "All eBooks"; the list must already exist, since addAll on a null
     * list throws.
     */
    public void appendBooks(ArrayList <BookEntity> books){
        if(this.host.currentTab.equalsIgnoreCase("All eBooks")) {
            this.books.addAll(books);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Sets each book to "Remove" when its id is in the given list and to "Download" otherwise;
     * e.g. ids ["7"] turn book 7 to "Remove" and every other book to "Download", a row showing
     * "Downloading" included. Rows are not redrawn here, so the caller has to notify.
     */
    public void updateDownloadStatuses(List<String> downloadedIds) {
        for (BookEntity book : books) {
            boolean found = downloadedIds.contains(book.getBookIdExist());
            book.setDonloadStatus(found ? "Remove" : "Download");
        }
    }

    public void clearBooks() {
        if (this.books != null) {
            this.books.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Runs on a background thread, called by the server-update task after the server confirms the
     * download. The JSON captured at download start is used, or is looked up from the current rows
     * when empty. A failed save is tried once more; a second failure hops to the main thread to
     * show an error and start removeBook, which posts the remove call and deletes the local files.
     * When no JSON is found, nothing is saved and no error is shown.
     */
    private void addBookToOfflineList(String passedBookId) {
        // Appends the book's json to the offline book list unless it is already stored there
        AppLog.debug("MyBookListAdapter", "Within addBookJsonToOfflineBookList ");
        if (isBookStored(passedBookId)) {
            return;
        }
        // Empty when nothing was captured for this download; the first row with a matching id
        // supplies the JSON, and a book absent from the current rows leaves it empty.
        if (pendingBookJson.equals("")) {
            for (BookEntity entity : books) {
                if (entity.getBookIdExist().equals(passedBookId)) {
                    this.pendingBookJson = entity.getBookJsonObject();
                    break;
                }
            }
        }
        if (pendingBookJson.length() > 0) {
            long response = saveBookJson(pendingBookJson);
            // saveBookJson returns -1 when either JSON text fails to parse and the store's own
            // result otherwise; a negative value counts as failure here.
            if (response < 0) {
                response = this.saveBookJson(pendingBookJson);
            }
            if (response < 0) {
                // This runs inside doInBackground: the Toast and the removal task start on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(context, context.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
                    this.removeBook(passedBookId);
                });
            } else {
                // Emptied only after a successful save, so the next download does not start with
                // this book's JSON.
                pendingBookJson = "";
            }
        }
    }

    /**
     * True when an entry of the stored "data" has this resource id; an id "12" does not match "123".
     */
    private boolean isBookStored(String bookId) {
        // Reads the offline list of the current user; an empty text, or one that does not parse as
        // an object holding a "data" array, counts as not stored.
        String json = LocalJsonStore.readOfflineBooks(this.app.getUserId(), this.context).trim();
        if (json.length() > 0) {
            try {
                JSONArray jsonArray = new JSONObject(json).getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optString gives "" for an entry without an id, so such an entry never
                    // matches a non-empty id.
                    if (bookId.equals(jsonArray.getJSONObject(i).getJSONObject("spayee:resource").optString("id"))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A read-modify-write of the whole per-user list: the stored "data" array is read, the new
     * object appended and the result written back, e.g. stored A plus new B saves {"data":[A,B]}.
     * No duplicate check is made here; addBookToOfflineList checks first. Returns -1 without
     * writing when either text fails to parse.
     */
    public long saveBookJson(String jsonData) {
        AppLog.debug("MyBookListAdapter", "Within addBookJsonToDb ");
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray;
        String jsonText = LocalJsonStore.readOfflineBooks(this.app.getUserId(), this.context).trim();
        long response = -1;
        try {
            if (jsonText == null || jsonText.length() <= 0)
                jsonArray = new JSONArray();
            else
                jsonArray = (new JSONObject(jsonText)).getJSONArray("data");
            JSONObject json = new JSONObject(jsonData);
            jsonArray.put(json);
            jsonObject.put("data", jsonArray);
            response = LocalJsonStore.saveOfflineBooks(this.app.getUserId(), this.context, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only BookViewHolder rows.
        BookViewHolder bookViewHolder = (BookViewHolder) holder;
        bookViewHolder.bind(this.books.get(position), position, clickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_book_list_row_view, parent, false);
        return new BookViewHolder(view);
    }

    public interface BookClickListener {
        void onBookClick(BookEntity entity);
    }

    /**
     * The stored ids form one comma-separated string; the regex also strips blanks around each
     * comma, so "12, 34 ,56" gives "12", "34" and "56". Matching is exact, so "3" does not count
     * as "34", and an empty string yields a single "" entry.
     */
    public boolean isBookDownloaded(String passedBookId) {
        String bookIds = prefs.getDownloadedBookIds();
        AppLog.debug("Reflowreader prefs.getDownloadedBookList()", bookIds);
        List<String> offlineBooksList = Arrays.asList(bookIds.split("\\s*,\\s*"));
        if (offlineBooksList.contains(passedBookId)) {
            return true;
        }
        return false;
    }

    /**
     * Tries "<root>/<userId>/<bookId>.spk" first, then the extracted folder
     * "<root>/<userId>/<bookId>" with all it holds. Returns true once a path exists, whatever
     * File.delete returns.
     */
    private boolean deleteBookFiles(String bookId) {
        // The root is saved by onDownloadSuccess from the path of the finished download; while
        // none is saved there is nowhere to look and the result is false.
        String pathOnStorage = prefs.getDownloadPath("");
        if (pathOnStorage.length() > 0) {
            String filePath = pathOnStorage + "/" + ApplicationLevel.getInstance().getUserId() + "/" + bookId + ".spk";
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
                return true;
            }
            filePath = pathOnStorage + "/" + ApplicationLevel.getInstance().getUserId() + "/" + bookId;
            file = new File(filePath);
            if (file.exists()) {
                deleteRecursively(file);
                return true;
            }
        }
        return false;
    }

    /**
     * Depth first: each child is deleted before its parent, since File.delete removes a directory
     * only once it is empty. listFiles returns null for a plain file, which ends the recursion.
     * Failed deletions are not reported.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Removes a downloaded book: onPreExecute shows the spinner, doInBackground tells the server
     * and then clears the local copy, and onPostExecute updates preferences and the list on the
     * main thread. The server call comes first, so local files stay in place when the server never
     * answers 200.
     */
    private void removeBook(String bookId) {
        new AsyncTask<Void, Void, String>() {
            // The offline-list entry is dropped first in every case. Files found on disk end the
            // work; otherwise the book is looked for as separate LocalJsonStore records: one under
            // the book id holding a "chapterIds" array, plus "<id>_toc", "<id>_css" and one per
            // chapter id, which are deleted in turn. A parse error returns false, as does a book
            // with neither files nor record.
            private boolean removeBookData(String bookId) {
                removeBookJsonFromDb(bookId);
                if (deleteBookFiles(bookId)) {
                    AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) book found and deleted on file system");
                    return true;
                }
                String jsonText = LocalJsonStore.readBookData(bookId, context);
                if (jsonText.length() > 0) {
                    AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");
                    JSONArray chapterIds;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonText);
                        chapterIds = jsonObject.getJSONArray("chapterIds");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    LocalJsonStore.deleteBookData(bookId + "_toc", context);
                    LocalJsonStore.deleteBookData(bookId + "_css", context);
                    for (int i = 0; i < chapterIds.length(); i++) {
                        String cId = null;
                        try {
                            cId = chapterIds.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                        LocalJsonStore.deleteBookData(cId, context);
                    }
                    return true;
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppLog.debug("delete book Task", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing book from device... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // Starts from AppUtils.DEFAULT_STATUS so that when post throws, a response object
                // still exists for the status check below.
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> requestParams = new HashMap<>();
                String deviceId = AppUtils.getDeviceId(context);
                requestParams.put("deviceId", deviceId);
                String responseJson = "";
                try {
                    AppLog.debug("REMOVE_BOOK_CALL", "doInBackground remove call 1");
                    response = ApiClient.post("/offline/bookId/" + bookId + "/remove", requestParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                // On a 200 the result is the server's "downloadedBooks" array as text when local
                // removal succeeds and "false" when it fails; a body without that array leaves the
                // text "" after the local data has been removed.
                if (response.getStatusCode() == 200) {
                    AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 ");
                    try {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        responseJson = responseObject.getJSONArray("downloadedBooks").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (removeBookData(bookId)) {
                        AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
                        return responseJson;
                    } else {
                        AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned false ");
                        return "false";
                    }
                }
                // One more attempt, made only while the device is online; offline gives "" and a
                // second non-200 gives "false", which onPostExecute treats alike.
                if (AppUtils.isOnline(context)) {
                    try {
                        response = ApiClient.post("/offline/bookId/" + bookId + "/remove", requestParams);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject responseObject = new JSONObject(response.getBody());
                            responseJson = responseObject.getJSONArray("downloadedBooks").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (removeBookData(bookId))
                            return responseJson;
                        else {
                            return "false";
                        }

                    }
                    return "false";
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Both "" and "false" mean failure; anything else is the server's list of
                // downloaded books, stored as the new list after this id is dropped from the
                // stored ids.
                if (result.equals("false") || result.length() <= 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
                } else {
                    prefs.removeDownloadedBook(bookId);
                    prefs.setDownloadedBooks(result);
                    // checkDownloadStatus updates the row for the current tab and clears the
                    // in-memory pending fields.
                    checkDownloadStatus(bookId);
                    Toast.makeText(context, "Book removed from the device.", Toast.LENGTH_LONG).show();
                }

            }
        }.execute();
    }

    /**
     * Runs after a removal. On "Downloaded" the row is dropped, on "Recent" and "All eBooks" its
     * button goes back to "Download", and the DownloadState flags tell other screens their lists
     * changed. On "Downloaded", a list left empty makes the host show its empty view.
     */
    private void checkDownloadStatus(String bookId) {
        AppLog.debug("MyBookListAdapter", "Within onCheckIncompleted " + this.host.currentTab);
        if (this.host.currentTab.equals("Downloaded")) {
            DownloadState.downloadedChanged = true;
            removeBookFromList(bookId);
        } else if (this.host.currentTab.equals("Recent")) {
            DownloadState.downloadCompleted = true;
            DownloadState.downloadedChanged = true;
            updateBookStatusInList(bookId, "Download");
        } else if (this.host.currentTab.equals("All eBooks")) {
            DownloadState.downloadCompleted = true;
            updateBookStatusInList(bookId, "Download");
        }
        this.clearPendingState();
        this.notifyDataSetChanged();
        if (this.host.currentTab.equals("Downloaded") && this.books.size() == 0) {
            this.host.showEmptyView();
        }
    }

    /**
     * Builds the download URL from the base URL and the book id, with the device, org, user and
     * auth values as query parameters, and hands it to the system DownloadManager. The file lands
     * in this app's external files under Downloads/<userId>/<bookId>.spk, and a file already there
     * is deleted first so the new download does not meet it. The returned id is kept in memory
     * and, with the book's JSON, in the pending record for refreshList to find later.
     */
    private void startDownload(BookEntity entity) {
        pendingBookId = entity.getBookIdExist();
        downloadUrl = ApiClient.baseUrl() + "/offline/book/" + pendingBookId + "/download?deviceId=" + AppUtils.getDeviceId(context) + "&orgId=" + this.app.getOrgId() + "&userId=" + this.app.getUserId() + "&authToken=" + this.app.getAuthToken();
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Setting title of request
        request.setDescription("").setTitle(entity.getTitle());
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // The notification shows while downloading and stays after completion, and a click on it
        // is what downloadClickReceiver listens for; the file is kept out of the system Downloads
        // list.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), this.app.getUserId().trim() + "/" + pendingBookId + ".spk");
        if (file.exists())
            file.delete();
        // Set the local destination for the downloaded file to a path within the application's external files directory
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS + "/" + this.app.getUserId().trim(), pendingBookId + ".spk");
        downloadId = downloadManager.enqueue(request);
        // Set at once, so isDownloadInProgress blocks a second download until a receiver or a
        // refresh clears it.
        DownloadState.downloadRunning = true;
        AppLog.debug("MyBookListAdapter", "mDownloadManager Starting download Id>>" + downloadId);
        Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();
        AppLog.debug("MyBookListAdapter", "savePendingDownloadId>>");
        savePendingDownload(pendingBookId, downloadId);
    }

    /**
     * downloadedChanged is set even when offline. The JSON is captured before enqueueing so that
     * savePendingDownload can store it with the download id.
     */
    public void startBookDownload(BookEntity entity) {
        DownloadState.downloadedChanged = true;
        if (AppUtils.isOnline(context)) {
            this.pendingBookJson = entity.getBookJsonObject();
            AppLog.debug("MyBookListAdapter", "onDownLoadStart");
            startDownload(entity);
        } else {
            Toast.makeText(context,"No Internet Connection",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Undoes a failed download: the offline-list entry and any file or unpacked folder are removed
     * and the button goes back to "Download". Neither the stored pending record nor the in-memory
     * pending fields are touched here; callers such as refreshList clear those themselves.
     */
    public void onDownloadFailed(String bookId) {
        AppLog.debug("MyBookListAdapter", "within onDownloadFailed >> removeBookJsonFromDb" + this.host.currentTab);
        removeBookJsonFromDb(bookId);
        AppLog.debug("MyBookListAdapter", "within onDownloadFailed >> deleteBookOnFileSystem" + this.host.currentTab);
        this.deleteBookFiles(bookId);
        AppLog.debug("MyBookListAdapter", "within onDownloadFailed >> updateBookDownloadStatusInListItem" + this.host.currentTab);
        this.updateBookStatusInList(bookId, "Download");
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds the array keeping only entries whose resource id differs, so every copy of the id
     * goes, e.g. [A, B, A] minus A saves [B]. An entry without an id makes getString throw, and
     * then nothing is saved; an empty stored text is left as it is.
     */
    public void removeBookJsonFromDb(String bookId) {
        JSONObject newJsonObject = new JSONObject();
        JSONArray newJsonArray = new JSONArray();
        String jsonText = LocalJsonStore.readOfflineBooks(this.app.getUserId(), this.context).trim();
        if (jsonText != null && jsonText.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(jsonText);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    String id = json.getJSONObject("spayee:resource").getString("id");
                    if (!id.equals(bookId)) {
                        newJsonArray.put(json);
                    }
                }
                newJsonObject.put("data", newJsonArray);
                LocalJsonStore.saveOfflineBooks(this.app.getUserId(), this.context, newJsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the receiver and by both refresh methods once DownloadManager reports success. The
     * download root is saved before the server task starts, since deleteBookFiles builds its paths
     * from it: "/x/Download/u1/b7.spk" gives folder "/x/Download/u1" and root "/x/Download". The
     * ignore step toggles: the duplicate call resets the id, so a third report would be processed
     * again.
     */
    public void onDownloadSuccess(String pendingDownloadBookId, String filePath) {
        // A repeated success report for the book already being processed is ignored once
        if (this.updatingBookId.equals(pendingDownloadBookId)) {
            this.updatingBookId = "";
        } else {
            this.updatingBookId = pendingDownloadBookId;
            // Strip the file name and the user folder to get the download root
            String folderPath = filePath.substring(0, filePath.lastIndexOf('/'));
            String rootPath = folderPath.substring(0, folderPath.lastIndexOf('/'));
            this.prefs.setDownloadPath(rootPath, "");
            AppLog.debug("MyBookListAdapter", "within onDownloadSuccess, init updateBookDowloadStatusInBackground" + this.host.currentTab);
            this.updateDownloadStatusOnServer(pendingDownloadBookId, filePath);
        }
    }

    /**
     * Finishes a download off the main thread: the .spk is unpacked unless the row says pdf, the
     * server is told with the device id and model, and on a 200 the book's JSON joins the offline
     * list. The result is the server's "downloadedBooks" text on success, "false" after a second
     * non-200, and "" when offline or when the body lacks that array. An unpacking error is only
     * printed, and the server is told all the same.
     */
    private void updateDownloadStatusOnServer(String pendingDownloadBookId, String filePath) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BookListAdapter.this.context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Processing... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // A book absent from the current rows counts as not pdf, so its file is
                    // unpacked.
                    if (!BookListAdapter.this.isPdfBook(pendingDownloadBookId))
                        extractSpkFile(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> requestParams = new HashMap<>();
                String deviceId = AppUtils.getDeviceId(context);
                requestParams.put("deviceId", deviceId);
                requestParams.put("model", app.getDeviceName());
                String responseJson = "";
                try {
                    response = ApiClient.post("/offline/bookId/" + pendingDownloadBookId + "/downloaded", requestParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    AppLog.debug("MyBookListAdapter", "updateBookDowloadStatusInBackground response 200" + host.currentTab);
                    try {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        responseJson = responseObject.getJSONArray("downloadedBooks").toString();
                        addBookToOfflineList(pendingDownloadBookId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return responseJson;
                }
                if (AppUtils.isOnline(context)) {
                    AppLog.debug("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground" + host.currentTab);
                    try {
                        response = ApiClient.post("/offline/bookId/" + pendingDownloadBookId + "/downloaded", requestParams);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        AppLog.debug("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground response 200");
                    } else {
                        return "false";
                    }
                    try {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        responseJson = responseObject.getJSONArray("downloadedBooks").toString();
                        addBookToOfflineList(pendingDownloadBookId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return responseJson;
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Nothing here runs once the host is no longer attached, not even dismissing the
                // spinner; preferences, the list and updatingBookId then stay as they were.
                if (BookListAdapter.this.host.isAdded()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // On failure the local copy is undone and an alert shown; on success the id
                    // joins the stored downloaded ids and the server's list replaces the stored
                    // one before the row turns to "Remove".
                    if (result.equals("false") || result.length() <= 0) {
                        AppLog.debug("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute Failure");
                        String errorMessage = context.getResources().getString(R.string.somethingwentwrong);
                        onDownloadFailed(pendingDownloadBookId);
                        AppUtils.showAlert(context, "Download Error", errorMessage);
                    } else {
                        AppLog.debug("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute success");
                        prefs.addDownloadedBook(pendingDownloadBookId);
                        prefs.setDownloadedBooks(result);
                        onDownloadCompleted(pendingDownloadBookId);
                    }
                    updatingBookId = "";
                }
            }
        }.execute();
    }

    /**
     * Only the first row with the id changes; the status is trimmed, and the caller redraws.
     */
    private void updateBookStatusInList(String bookId, String downloadStatus) {
        AppLog.debug("MyBookListAdapter", "Within updateBookDownloadStatusInListItem" + downloadStatus);
        for (BookEntity object : this.books) {
            if (object.getBookIdExist().equals(bookId)) {
                object.setDonloadStatus(downloadStatus.trim());
                break;
            }
        }
    }

    /**
     * Marks the row "Remove" and clears the in-memory pending fields; the callers of
     * onDownloadSuccess clear the stored record right after it returns.
     */
    public void onDownloadCompleted(String bookId) {
        AppLog.debug("MyBookListAdapter", "Within onDownloadcompleted " + this.host.currentTab);
        DownloadState.downloadCompleted = true;
        this.updateBookStatusInList(bookId, "Remove");
        this.clearPendingState();
        this.notifyDataSetChanged();
    }

    /**
     * Matches the stored pending download to its row. getDownloadStatus gives -1 when there is no
     * record and 0 when DownloadManager no longer knows the id; neither takes a branch, so the
     * list is only redrawn.
     */
    public void refreshList() {
        AppLog.debug("MyBookListAdapter", "within refreshList " + this.host.currentTab);
        this.loadPendingDownload();
        int status = this.getDownloadStatus(this.pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            AppLog.debug("MyBookListAdapter", "within refreshList STATUS_SUCCESSFUL" + this.host.currentTab);
            DownloadState.downloadRunning = false;
            String filePath = getDownloadedFilePath(this.pendingDownloadId);
            this.onDownloadSuccess(pendingBookIdExist, filePath);
            this.prefs.setPendingDownload("");
            // Returns without redrawing, because the server task started by onDownloadSuccess
            // redraws when it finishes.
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            AppLog.debug("MyBookListAdapter", "within refreshList STATUS_FAILED" + this.host.currentTab);
            DownloadState.downloadRunning = false;
            this.onDownloadFailed(pendingBookIdExist);
            this.clearPendingState();
            this.prefs.setPendingDownload("");
        } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            AppLog.debug("MyBookListAdapter", "within refreshList STATUS_RUNNING || STATUS_PENDING");
            DownloadState.downloadRunning = true;
            this.updateBookStatusInList(pendingBookIdExist, "Downloading");
        }

        this.notifyDataSetChanged();
    }

    /**
     * Both receivers are registered on the adapter's context and have to be removed with
     * unregisterReceivers. The click receiver acts only when no download was started in this
     * instance, and then re-checks the stored record.
     */
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        this.downloadClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                if (downloadId == -1) {
                    refreshPendingDownload();
                }
            }
        };
        context.registerReceiver(downloadClickReceiver, filter);

        //Add Broadcast Reciever for DOWNLOAD_COMPLETE
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // For a download started here, only a broadcast carrying the same id is handled and others
        // are ignored. With none started here, any completion broadcast triggers a check of the
        // stored record, which also sets downloadCompleted.
        this.downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (BookListAdapter.this.downloadId == -1) {
                    AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever -1" + host.currentTab);
                    DownloadState.downloadCompleted = true;
                    refreshPendingDownload();
                    return;
                } else if (BookListAdapter.this.downloadId == downloadId) {
                    AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever" + host.currentTab);
                    DownloadState.downloadRunning = false;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);
                    c.moveToFirst();
                    // An empty result means DownloadManager no longer holds this id; the entry is
                    // removed, the button reset and the record cleared.
                    if (c.getCount() == 0) {
                        c.close();
                        downloadManager.remove(BookListAdapter.this.downloadId);
                        BookListAdapter.this.updateBookStatusInList(pendingBookId, "Download");
                        prefs.setPendingDownload("");
                        BookListAdapter.this.notifyDataSetChanged();
                        return;
                    }

                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (filePath != null) {
                        filePath = Uri.parse(filePath).getPath();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (filePath == null) {
                        onDownloadFailed(pendingBookId);
                        prefs.setPendingDownload("");
                        c.close();
                        return;
                    }
                    // A status other than these two leaves the row and the record as they are.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL" + host.currentTab);
                        onDownloadSuccess(pendingBookId, filePath);
                        prefs.setPendingDownload("");
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_FAILED" + host.currentTab);
                        onDownloadFailed(pendingBookId);
                        prefs.setPendingDownload("");
                    }
                    c.close();
                }
            }
        };

        context.registerReceiver(downloadCompleteReceiver, completeFilter);
    }

    /**
     * An exception, such as the one raised for a receiver that is not registered, is swallowed.
     */
    public void unregisterReceivers() {
        try {
            context.unregisterReceiver(this.downloadCompleteReceiver);
            context.unregisterReceiver(this.downloadClickReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" for -1 or for an id DownloadManager does not find; otherwise the local URI turned
     * into a path, as in the receiver.
     */
    public String getDownloadedFilePath(long downloadId) {
        String filePath = "";
        if (downloadId == -1)
            return "";
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri fileUri = Uri.parse(filePath);
                filePath = fileUri.getPath();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    /**
     * -1 for no id and 0 for an id DownloadManager does not find; neither equals a DownloadManager
     * STATUS_ constant, so callers take none of their branches.
     */
    public int getDownloadStatus(long downloadId) {
        if (downloadId == -1)
            return -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        int status = 0;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * The next page is asked for only when the list has reached offset + 12 rows: offset 24 needs
     * 36 rows, and with 30 the method returns without a request. The flag is set before loadMore
     * so that rows bound meanwhile do not ask again.
     */
    private void requestMoreBooks() {
        int requestedSize = this.host.getOffset() + 12;
        if (this.books.size() < requestedSize)
            return;
        BookListAdapter.pagingPending = true;
        this.host.loadMore(true);
    }

    private boolean isLastItem(int position) {
        return (this.books.size() - 1 == position);
    }

    /**
     * Allowed while this book's download count is below the "downloadsPerBook" limit, or when the
     * book is already downloaded on this device; with limit 2 and count 2 it is allowed only on a
     * device that already holds it. Integer.parseInt throws NumberFormatException when the
     * preference is not a number, the empty string included.
     */
    private boolean canDownloadBook(String bookId) {
        int bookLimit = Integer.parseInt(prefs.getString("downloadsPerBook"));
        if (prefs.getDownloadCount(bookId) < bookLimit)
            return true;
        if (prefs.isDownloadedOnDevice(bookId, AppUtils.getDeviceId(context)))
            return true;
        return false;
    }

    /**
     * A row with title, author, thumbnail and Read and Download buttons; bind wires the buttons to
     * this adapter's download, remove and open logic.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {
        TextView bookTitleView;
        TextView authorView;
        ImageView thumbnailView;
        Button readButton;
        Button downloadButton;

        BookViewHolder(View view) {
            super(view);
            this.bookTitleView = view.findViewById(R.id.library_book_title);
            this.thumbnailView = view.findViewById(R.id.library_book_thumbnail);
            this.authorView = view.findViewById(R.id.library_book_author);
            this.readButton = view.findViewById(R.id.library_button_read);
            this.downloadButton = view.findViewById(R.id.library_button_download);
        }

        public void bind(final BookEntity entity, int position, final BookClickListener listener) {
            // Binding the last row of "All eBooks" is what triggers the next page.
            if (host.currentTab.equalsIgnoreCase("All eBooks") && isLastItem(position) && !BookListAdapter.pagingPending) {
                requestMoreBooks();
            }
            bookTitleView.setText(entity.getTitle());
            thumbnailView.setImageResource(R.drawable.book_background);
            // An author of null, "" or "{}" is shown as blank.
            if (entity.getAuthor() != null && !"{}".equals(entity.getAuthor()) && entity.getAuthor().length() > 0)
                authorView.setText(entity.getAuthor());
            else
                authorView.setText("");
            // Both buttons carry the bind-time position, which the click handlers use to pick the
            // book from the list.
            readButton.setTag(position);
            downloadButton.setTag(position);
            downloadButton.setText(entity.getDonloadStatus());
            if (entity.getDonloadStatus().equals("Remove")) {
                downloadButton.setAlpha(0.75f);
            } else {
                downloadButton.setAlpha(0.99f);
            }
            // Reflow books always show Read; fixed and pdf books show it only once downloaded,
            // that is with status "Remove".
            if (!(entity.getBookType().equalsIgnoreCase("fixed") || entity.getBookType().equalsIgnoreCase("pdf")) || entity.getDonloadStatus().equals("Remove"))
                readButton.setVisibility(View.VISIBLE);
            else
                readButton.setVisibility(View.GONE);
            // The default cover set above stays as placeholder until the thumbnail URL loads, then
            // cross-fades.
            glideManager.
                    load(entity.getThumbnailUrl()).
                    placeholder(R.drawable.book_background).
                    transition(DrawableTransitionOptions.withCrossFade()).
                    into(thumbnailView);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onBookClick(entity);
                }
            });
            this.readButton.setOnClickListener(this::onReadClicked);
            this.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer) view.getTag();
                    // While a download runs, no other download and no removal starts from any row.
                    if (isDownloadInProgress()) {
                        Toast.makeText(context, context.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Dispatches on the shown text, so a row showing "Downloading" does nothing
                    // when tapped.
                    if (downloadButton.getText().equals("Download")) {
                        if (!canDownloadBook(books.get(index).getBookIdExist())) {
                            int downloadLimit = Integer.parseInt(prefs.getString("downloadsPerBook"));
                            String msg = " You have exceeded device limit for this book. You can download this book on " + downloadLimit + " device only. If you have any doubt, write to us on: " + supportEmail;
                            AppUtils.showAlert(context, "Download failed", msg);
                            return;
                        }
                        if (AppUtils.isOnline(context)) {
                            // The row shows "Downloading" at once, before the download is
                            // enqueued.
                            downloadButton.setPressed(true);
                            downloadButton.setText("Downloading");
                            books.get(index).setDonloadStatus("Downloading");
                            AppLog.debug("MyBookListAdapter", "onDownLoadButtonclicked");
                            startBookDownload(BookListAdapter.this.books.get(index));
                        } else {
                            Toast.makeText(context, "No internet connection.", Toast.LENGTH_LONG).show();
                        }
                    } else if (downloadButton.getText().equals("Remove")) {
                        // Removal needs the network because the server is told first, and it is
                        // confirmed in a dialog.
                        if (AppUtils.isOnline(context)) {
                            new AlertDialog.Builder(context)
                                    .setTitle("Delete Book")
                                    .setMessage("Do you really want to remove this eBook from this device ?")
                                    .setCancelable(true)
                                    .setNeutralButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    // The index comes from bind time, so it names
                                                    // whatever book is at that position when Ok is
                                                    // pressed.
                                                    if (books != null && books.size() > 0) {
                                                        removeBook(books.get(index).getBookIdExist());
                                                    }
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        } else {
                            Toast.makeText(context, "No internet connection. You need internet connection to remove book from the device.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        /**
         * Opens the tapped book by type. Fixed: a downloaded copy opens offline; otherwise it
         * opens online when the limit allows or canReadOnline is set and the device is online.
         * Pdf: only a downloaded copy opens; a book within its limit returns with nothing shown,
         * and one past it gets the device alert. Reflow: downloaded opens offline, otherwise
         * online. A fixed or reflow book that cannot open for want of a connection falls through
         * to the no-internet alert.
         */
        private void onReadClicked(View view) {
            Integer index = (Integer) view.getTag();
            // A tag outside the current list, as after the list shrank, does nothing.
            if (index >= 0 && index < BookListAdapter.this.books.size()) {
                if (books.get(index).getBookType().equalsIgnoreCase("fixed")) {
                    if (isBookDownloaded(books.get(index).getBookIdExist())) {
                        host.openFixedBook(BookListAdapter.this.books.get(index), true);
                        return;
                    }
                    if (canDownloadBook(books.get(index).getBookIdExist()) || canReadOnline) {
                        if (AppUtils.isOnline(context)) {
                            host.openFixedBook(BookListAdapter.this.books.get(index), false);
                            return;
                        }
                    } else {
                        AppUtils.showAlert(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                        return;
                    }
                } else if (books.get(index).getBookType().equalsIgnoreCase("pdf")) {
                    if (isBookDownloaded(books.get(index).getBookIdExist())) {
                        host.openPdfBook(BookListAdapter.this.books.get(index));
                        return;
                    }
                    if (canDownloadBook(books.get(index).getBookIdExist())) {
                        return;
                    }
                    AppUtils.showAlert(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                    return;
                } else { // reflow ebook
                    if (isBookDownloaded(books.get(index).getBookIdExist())) { // Offline book array
                        // Open book
                        AppLog.debug("Reflowreader", "Read Reflow book offline");
                        host.openReflowBook(BookListAdapter.this.books.get(index), true);
                        return;
                    }
                    if (AppUtils.isOnline(context)) {
                        AppLog.debug("Reflowreader", "Read Reflow book onLine");
                        host.openReflowBook(BookListAdapter.this.books.get(index), false);
                        return;
                    }

                }
                AppUtils.showAlert(context, "Error", "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");

            }
        }
    }
    /**
     * A running download blocks new ones. The in-memory flag answers first; otherwise the stored
     * record is checked, and a download that failed, or is running or pending with one of the
     * reasons getDownloadErrorReason lists, is given up: its files are deleted and the record
     * cleared. A download found running without such a reason does not set the flag, so false is
     * returned.
     */
    private boolean isDownloadInProgress() {
        boolean downloadInProgress = DownloadState.downloadRunning;
        if (downloadInProgress)
            return downloadInProgress;
        if (pendingDownloadId == -1 || pendingBookIdExist.equals("")) {
            loadPendingDownload();
        }
        if (pendingDownloadId > 0 && pendingBookIdExist.length() > 0) {
            int status = getDownloadStatus(pendingDownloadId);
            // && binds tighter than ||, so the test is FAILED, or RUNNING or PENDING together with
            // an "error" reason.
            if (status == DownloadManager.STATUS_FAILED || (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) && getDownloadErrorReason(pendingDownloadId).equals("error")) {
                DownloadState.downloadRunning = false;
                deleteBookFiles(pendingBookIdExist);
                prefs.setPendingDownload("");
                pendingDownloadId = -1;
                pendingBookIdExist = "";
            }
        }
        return DownloadState.downloadRunning;
    }

    /**
     * False for a book not in the current rows.
     */
    private boolean isPdfBook(String bookId) {
        for (BookEntity entity : books) {
            if (entity.getBookIdExist().equals(bookId) && entity.getBookType().equalsIgnoreCase("pdf")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The record holds "book_id_exist", "download_id" as text and "book_json"; loadPendingDownload
     * reads the id back with Long.parseLong. When no JSON was captured, the first matching row
     * supplies it. A JSON error still saves whatever fields were put before it.
     */
    private void savePendingDownload(String bookId, long downloadId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_id_exist", bookId);
            jsonObject.put("download_id", downloadId + "");
            if (pendingBookJson.equals("")) {
                for (BookEntity entity : books) {
                    if (entity.getBookIdExist().equals(bookId)) {
                        this.pendingBookJson = entity.getBookJsonObject();
                        break;
                    }
                }
            }
            jsonObject.put("book_json", pendingBookJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.setPendingDownload(jsonObject.toString());
    }

    /**
     * Only the first row with the id is removed.
     */
    private void removeBookFromList(String bookId) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBookIdExist().equals(bookId)) {
                books.remove(i);
                break;
            }
        }
    }

    /**
     * Clears memory only: the stored record and downloadId stay, so the complete receiver keeps
     * matching the last id enqueued here.
     */
    private void clearPendingState() {
        pendingBookIdExist = "";
        pendingDownloadId = -1;
        pendingBookId = "";
        pendingBookJson = "";
    }

    /**
     * As refreshList does: a successful download is unpacked and reported to the server, a failed
     * one is undone; either ends the pending download and its running flag.
     */
    private void refreshPendingDownload() {
        AppLog.debug("MyBookListAdapter", "within refreshList2");
        loadPendingDownload();
        int status = getDownloadStatus(pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            AppLog.debug("MyBookListAdapter", "within refreshList2 STATUS_SUCCESSFUL & starting onDownloadcompleted(), pendingBookId" + pendingBookIdExist);
            DownloadState.downloadRunning = false;
            onDownloadSuccess(pendingBookIdExist, getDownloadedFilePath(pendingDownloadId));
            prefs.setPendingDownload("");
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            AppLog.debug("MyBookListAdapter", "within refreshList2 STATUS_FAILED " + this.host.currentTab);
            DownloadState.downloadRunning = false;
            onDownloadFailed(pendingBookIdExist);
            clearPendingState();
            prefs.setPendingDownload("");
        } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            AppLog.debug("MyBookListAdapter", "within refreshList2 STATUS_RUNNING || STATUS_PENDING " + this.host.currentTab);
            DownloadState.downloadRunning = true;
            updateBookStatusInList(pendingBookIdExist,"Downloading");
        }
        this.notifyDataSetChanged();
    }

    /**
     * Unpacks a downloaded .spk archive beside itself and then deletes the archive; other files
     * are left untouched. The folder is the path with ".spk" removed, e.g. "/x/Download/u1/b7.spk"
     * gives "/x/Download/u1/b7", the folder deleteBookFiles looks for; String.replace removes
     * every ".spk" in the path, not only the suffix. A failing entry is skipped and the rest still
     * extracted; an archive that cannot be opened throws IOException before anything is deleted.
     */
    private void extractSpkFile(String filePath) throws IOException {

        if (!filePath.endsWith(".spk")) {
            return;
        }
        File zipFile = new File(filePath);
        ZipFile zFile = new ZipFile(zipFile);
        String targetFolder = filePath.replace(".spk", "");
        File destinationFolder = new File(targetFolder);
        Enumeration<? extends ZipEntry> entries = zFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            try {
                ZipUtils.extractEntry(zFile, entry, destinationFolder, targetFolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        zFile.close();
        zipFile.delete();
    }

    /**
     * Returns "error", after logging the reason's name, only for insufficient space, device not
     * found, cannot resume or file already exists; any other reason, or an id not found, gives "".
     * The cursor is closed on every path.
     */
    private String getDownloadErrorReason(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            String status;
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnIndex);
            cursor.close();
            switch (reason) {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    status = "ERROR_INSUFFICIENT_SPACE";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    status = "ERROR_DEVICE_NOT_FOUND";
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    status = "ERROR_CANNOT_RESUME";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    status = "ERROR_FILE_ALREADY_EXISTS";
                    break;
                default:
                    return "";
            }
            AppLog.error("DOWNLOAD_ERROR", status);
            return "error";
        }
        if (cursor != null)
            cursor.close();
        return "";
    }

    /**
     * Copies the stored record into the pending fields. An empty record clears the running flag
     * but leaves the fields as they were, and a parse error leaves those not yet read.
     */
    private void loadPendingDownload() {
        String pendingDownloadJson = prefs.getPendingDownload();
        if (pendingDownloadJson.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(pendingDownloadJson);
                pendingDownloadId = Long.parseLong(jsonObject.getString("download_id"));
                pendingBookIdExist = jsonObject.getString("book_id_exist");
                pendingBookJson = jsonObject.getString("book_json");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            DownloadState.downloadRunning = false;
        }
    }
}
