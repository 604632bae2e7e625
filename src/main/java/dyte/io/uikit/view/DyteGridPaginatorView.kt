package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belrozo.videobox.R

/** The grid's pages: back, "page / pages", next. A button is off where there is no page to go to. */
class DyteGridPaginatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val previous = Button(context).apply { text = "‹" }
    private val pageText = TextView(context)
    private val next = Button(context).apply { text = "›" }
    private var onPage: (Int) -> Unit = {}
    private var page = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(previous)
        addView(pageText)
        addView(next)
        previous.setOnClickListener { onPage(page - 1) }
        next.setOnClickListener { onPage(page + 1) }
    }

    /** Shows [page] (from 0) of [pageCount]; a press asks [onPage] for the page before or after. */
    internal fun showPage(page: Int, pageCount: Int, hasPrevious: Boolean, hasNext: Boolean, onPage: (Int) -> Unit) {
        this.page = page
        this.onPage = onPage
        pageText.text = context.getString(R.string.dyte_page_of, page + 1, pageCount.coerceAtLeast(1))
        previous.isEnabled = hasPrevious
        next.isEnabled = hasNext
    }
}
