/*
 * Draws a centred row of page dots. setNumberOfPages changes the view's size, so it asks for a new
 * layout; setCurrentPage and setStrokeColor only redraw. onMeasure asks for one spacing cell per
 * page plus padding. onDraw reuses one Paint, switching it between fill and stroke for each dot.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of page dots drawn in one colour: the current page filled, the others as rings.
 */
class PageControlView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var numberOfPages = 0
    private var currentPage = 0
    private val density = context.resources.displayMetrics.density
    /**
     * Sizes are in dp scaled by screen density: a 4 dp dot radius inside a 16 dp cell for each
     * page.
     */
    private val radius = 4 * density
    private val spacing = 16 * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeWidth = 1.5f * density
    }

    fun setStrokeColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setNumberOfPages(pages: Int) {
        numberOfPages = pages
        requestLayout()
        invalidate()
    }

    /** Zero-based; an index outside the range leaves every dot unfilled. */
    fun setCurrentPage(index: Int) {
        currentPage = index
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With 3 pages on a density-2 screen, the wanted width is 3 × 32 = 96 px plus the
        // horizontal padding; resolveSize then fits it to the parent's constraint.
        val width = (numberOfPages * spacing).toInt() + paddingLeft + paddingRight
        val height = (spacing).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val rowWidth = numberOfPages * spacing
        val left = (width - rowWidth) / 2
        val centreY = height / 2f

        for (i in 0 until numberOfPages) {
            // The style is set on every pass because all the dots share one Paint.
            paint.style = if (i == currentPage) Paint.Style.FILL else Paint.Style.STROKE
            // Each dot is drawn at the centre of its cell: x = left + spacing × i + spacing / 2.
            canvas.drawCircle(left + spacing * i + spacing / 2, centreY, radius, paint)
        }
    }
}
