/*
 * Renders markdown-like source through SpanRenderer into a TextView and checks the pixels its
 * spans draw. show sets the text, measures the view at exactly WIDTH pixels wide with unbounded
 * height, lays it out and draws it into an ARGB bitmap. NATIVE graphics mode makes that drawing
 * produce real pixels. inked scans a column range of one laid-out line, or a single pixel row, for
 * any non-transparent pixel. This lets the assertions place bullets, quote bars, rules and
 * backgrounds relative to config.margin and config.unit, while link clicks reach clicks through
 * the renderer's callback.
 */
package app.span

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import theme.SpanConfig

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpanRendererTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val config = SpanConfig(activity)
    private val clicks = mutableListOf<String>()
    private val view = TextView(activity).apply {
        setTextColor(Color.BLACK)
        textSize = 16f
        activity.setContentView(this)
    }
    /**
     * Reassigned by every show; inked reads the latest drawing.
     */
    private lateinit var bitmap: Bitmap

    private fun show(source: String): Spanned {
        SpanRenderer(config) { _, url -> clicks += url }.setText(view, source)
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // The view is laid out at its measured height so line tops and bottoms map directly to
        // bitmap rows.
        view.layout(0, 0, WIDTH, view.measuredHeight)
        bitmap = Bitmap.createBitmap(WIDTH, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Returns the view's text, not the source, so offsets found with indexOf refer to the
        // rendered text.
        return view.text as Spanned
    }

    /**
     * indexOf finds the first occurrence, so each probe string must appear only once in the
     * rendered text.
     */
    private fun line(text: Spanned, of: String) = view.layout.getLineForOffset(text.indexOf(of))

    /** Whether anything was drawn in columns [left, right) of the line, or only at row [y] when given. */
    private fun inked(line: Int, left: Int, right: Int, y: Int? = null): Boolean {
        // Without y, every row from the line's top up to, but not including, its bottom is
        // scanned.
        val rows = y?.let { it..it } ?: (view.layout.getLineTop(line) until view.layout.getLineBottom(line))
        // The bitmap starts transparent, so any pixel with non-zero alpha counts as drawn,
        // whatever its colour.
        return rows.any { row -> (left until right).any { Color.alpha(bitmap.getPixel(it, row)) != 0 } }
    }

    @Test
    fun drawsEachSpanKindOnATextView() {
        val text = show(
            "# Title\n- item\n  - nested\n1000. ordered\n> quote\n---\n```\ncode\n```\nsee `x` and [docs](https://example.org/docs)",
        )
        val margin = config.margin
        val layout = view.layout

        assertTrue("bullet", inked(line(text, "item"), 0, margin))
        // The nested bullet sits one margin further in: nothing is drawn in the first margin and
        // ink appears in the second.
        assertFalse("nested bullet indented", inked(line(text, "nested"), 0, margin))
        assertTrue("nested bullet", inked(line(text, "nested"), margin, 2 * margin))
        val ordered = line(text, "ordered")
        // The paragraph's left edge equals the measured width of "1000." rounded to nearest, e.g.
        // 36.6 px gives 37.
        assertEquals("ordered prefix measured", (view.paint.measureText("1000.") + 0.5f).toInt(), layout.getParagraphLeft(ordered))
        assertTrue("ordered prefix", inked(ordered, 0, margin))
        val quote = line(text, "quote")
        // The quote bar occupies the second unit and leaves the first unit blank.
        assertFalse(inked(quote, 0, config.unit))
        assertTrue("quote bar", inked(quote, config.unit, 2 * config.unit))
        // The rule's line is located through its no-break space.
        val rule = line(text, "\u00a0")
        // The rule is checked at the line's middle row near the right edge, where no text reaches.
        assertTrue("rule", inked(rule, WIDTH - 5, WIDTH, (layout.getLineTop(rule) + layout.getLineBottom(rule)) / 2))
        assertTrue("code block background", inked(line(text, "code"), WIDTH - 5, WIDTH))
        val title = line(text, "Title")
        // The heading underline is on the line's last row and not its top row.
        assertTrue("heading underline", inked(title, WIDTH - 5, WIDTH, layout.getLineBottom(title) - 1))
        assertFalse(inked(title, WIDTH - 5, WIDTH, layout.getLineTop(title)))
        val x = layout.getPrimaryHorizontal(text.indexOf("x")).toInt()
        // The code highlight behind x is drawn from the line's top row.
        assertTrue("highlight", inked(line(text, "see"), x, x + 2, layout.getLineTop(line(text, "see"))))
    }

    @Test
    fun aLinkClickReachesItsListener() {
        val text = show("see [docs](https://example.org/docs)")
        // Adding 2 puts the touch inside "docs" rather than on its first character.
        val offset = text.indexOf("docs") + 2
        val x = view.layout.getPrimaryHorizontal(offset)
        val y = (view.layout.getLineTop(0) + view.layout.getLineBottom(0)) / 2f
        val time = SystemClock.uptimeMillis()
        // DOWN and UP at the same point, 10 ms apart, make a tap that the link span receives.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals(listOf("https://example.org/docs"), clicks)
    }

    private companion object {
        const val WIDTH = 600
    }
}
