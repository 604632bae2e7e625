/*
 * Opens a store item's overflow menu when its view is clicked and starts a purchase from it. The
 * constructor resolves the currency symbol once, from preferences or, when that is empty, from a
 * string resource. onClick reads the book from the view's tag, titles the first menu item, and
 * passes the buy item to StoreHelper.buyBook.
 */
package app.reader.store;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.abhinaytrader.learners.R;
import com.spayee.reader.entities.BookEntity;

import util.PrefsStore;
import utils.StoreHelper;

public class StoreMenuClickListener implements View.OnClickListener {

    private Context            context;
    private String             currencySymbol;

    public StoreMenuClickListener(Context context) {
        this.context = context;
        currencySymbol = PrefsStore.getInstance(context).getCurrencySymbol();
        if (currencySymbol.isEmpty())
            currencySymbol = this.context.getResources().getString(R.string.currency_symbol);
    }

    @Override
    public void onClick(View view) {
        // The tag must hold a BookEntity; any other type throws ClassCastException.
        final BookEntity book = (BookEntity) view.getTag();
        PopupMenu popupMenu = new PopupMenu(context, view, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_store, popupMenu.getMenu());
        // Prices compare as text: price "499" and mrp "599" with symbol "$" give "Buy $ 499",
        // while either one being exactly "0" gives "Add To Library".
        if (!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
            popupMenu.getMenu().getItem(0).setTitle("Buy " + currencySymbol + " " + book.getPrice());
        } else {
            popupMenu.getMenu().getItem(0).setTitle("Add To Library");
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_store_buy) {
                    // The following line casts context to Activity, so the listener must be built
                    // with one.
                    StoreHelper.buyBook(book, context, false);
                    ((Activity) context).invalidateOptionsMenu();
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }
}
