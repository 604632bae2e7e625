package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.participant.Participant
import com.belrozo.videobox.R
import core.Meeting
import listeners.DyteParticipantListener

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

    private var meeting: Meeting? = null
    private val listener = object : DyteParticipantListener {
        override fun onUpdate() = refresh()

        override fun onActiveUpdated() = refresh()

        override fun onJoined(participant: Participant) = refresh()

        override fun onPeerLeft(participant: Participant) = refresh()
    }

    /** Follows the meeting's grid: its pages, and a press moves the grid to another page. */
    fun activate(meeting: Meeting) {
        this.meeting?.removeParticipantListener(listener)
        this.meeting = meeting
        meeting.addParticipantListener(listener)
        // Self's own join reaches no participant listener: the join state tells of it.
        meeting.getRoomStateNotifier().addListener { refresh() }
        show(meeting)
    }

    private fun show(meeting: Meeting) {
        val info = meeting.getParticipantController().pageInfo
        showPage(info.currentPageNumber, info.pageCount, info.isPreviousPagePossible, info.isNextPagePossible) {
            meeting.participants.setPage(it)
        }
    }

    private fun refresh() {
        post { meeting?.let { show(it) } }
    }

    override fun onDetachedFromWindow() {
        meeting?.removeParticipantListener(listener)
        meeting = null
        super.onDetachedFromWindow()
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
