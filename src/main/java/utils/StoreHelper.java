package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.spayee.reader.entities.BookEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import billing.StoreBilling;
import network.ApiClient;
import network.ApiResponse;

/** The store's purchase flow: a free book is added to the library, a priced one is bought first. */
public class StoreHelper {

    /**
     * A book whose price or mrp is "0" is added at once; otherwise the store is asked to charge for
     * it, and only a paid purchase adds it. fromDetails tells whether the book's details screen
     * asked; the store menu passes false.
     */
    public static void buyBook(BookEntity book, Context context, boolean fromDetails) {
        boolean free = book.getPrice().equals("0") || book.getMrp().equals("0");
        new Thread(() -> {
            String message;
            if (!free && !StoreBilling.purchase(book.getBookIdExist())) {
                message = "Payment not completed.";
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("purchased", String.valueOf(!free));
                ApiResponse response;
                try {
                    response = ApiClient.post("/store/book/" + book.getBookIdExist() + "/add", params);
                } catch (IOException e) {
                    response = new ApiResponse("", util.AppUtils.DEFAULT_STATUS);
                }
                message = response.getStatusCode() == 200 ? "Added to your library." : "Could not add the book to your library.";
            }
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }).start();
    }
}
