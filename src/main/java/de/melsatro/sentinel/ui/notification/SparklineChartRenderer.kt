/*
 * Draws a fixed 480x140 bitmap showing download and upload rate histories as filled line charts,
 * with current and peak rates printed across the top. renderSparkline paints background and grid,
 * finds one shared vertical scale, hands each series to drawSeries, then draws the legend, so both
 * lines share a scale and the text sits above the fills. formatSpeed turns byte rates into B/s,
 * KB/s or MB/s text and is also used by NotificationFormatter. No state is kept between calls;
 * each call creates a new bitmap.
 */
package de.melsatro.sentinel.ui.notification

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import java.util.Locale

/**
 * Sparkline chart renderer for traffic rate bitmaps.
 */
object SparklineChartRenderer {

    /**
     * Bitmap size in pixels; drawSeries also uses WIDTH to spread points horizontally.
     */
    private const val WIDTH = 480
    private const val HEIGHT = 140

    @JvmStatic
    fun renderSparkline(
        rxHistory: List<Long>?,
        txHistory: List<Long>?,
        currentRxRate: Long,
        currentTxRate: Long
    ): Bitmap {
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(0xFF080D1A.toInt()) // Dark background

        val linePaint = Paint().apply {
            color = 0x1F94A3B8 // Translucent grid lines
            strokeWidth = 1.5f
            style = Paint.Style.STROKE
        }

        // Draw 4 grid lines horizontally
        for (i in 0..3) {
            // Rows land at y 25, 55, 85 and 115, leaving the top strip for the legend text.
            val yPos = (i * 30 + 25).toFloat() // Leaves padding area at header (top margin)
            canvas.drawLine(10f, yPos, WIDTH - 10f, yPos, linePaint)
        }

        // Starting at 51200 keeps quiet traffic from filling the full height and keeps the divisor
        // in drawSeries above zero; any larger sample in either history raises the shared scale.
        // Example: histories peaking at 30 KB/s keep the 50 KB/s scale and reach 60% of the graph
        // height.
        var maxRate = 50 * 1024L // Minimal vertical bound (50 KB/s)
        if (rxHistory != null) {
            for (value in rxHistory) {
                if (value > maxRate) maxRate = value
            }
        }
        if (txHistory != null) {
            for (value in txHistory) {
                if (value > maxRate) maxRate = value
            }
        }

        val margin = 12
        val graphHeight = 105
        // Graph spans y 20 to 125: a value equal to maxRate maps to 20, zero maps to 125.
        val graphBottom = 20 + graphHeight

        // 1. Draw Download DL series (Cyan -> Solid Fill)
        rxHistory?.let {
            // A single point cannot form a line, so series with fewer than two samples are
            // skipped; a null history draws nothing.
            if (it.size > 1) {
                drawSeries(canvas, it, maxRate, margin, graphBottom, graphHeight, 0xFF06B6D4.toInt(), 0x3306B6D4)
            }
        }

        // 2. Draw Upload UL series (Green -> Solid Fill)
        txHistory?.let {
            // Drawn after download, so the upload fill lies on top where the two overlap.
            if (it.size > 1) {
                drawSeries(canvas, it, maxRate, margin, graphBottom, graphHeight, 0xFF10B981.toInt(), 0x2210B981)
            }
        }

        // 3. Draw text legend values overlay
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 14f
            isFakeBoldText = true
            color = 0xFF06B6D4.toInt()
        }
        // The legend uses the current rates passed in, not the last history entries, so it can
        // differ from where the lines end.
        canvas.drawText("DL: ${formatSpeed(currentRxRate)}", 14f, 18f, textPaint)

        textPaint.color = 0xFF10B981.toInt()
        canvas.drawText("UL: ${formatSpeed(currentTxRate)}", 160f, 18f, textPaint)

        val rightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 11f
            color = 0xFF64748B.toInt()
        }
        // Peak shows maxRate, which is at least 50 KB/s even when every sample is lower.
        canvas.drawText("Peak: ${formatSpeed(maxRate)}", 360f, 18f, rightPaint)

        return bmp
    }

    private fun drawSeries(
        canvas: Canvas,
        history: List<Long>,
        maxRate: Long,
        margin: Int,
        graphBottom: Int,
        graphHeight: Int,
        colorStroke: Int,
        colorFill: Int
    ) {
        val size = history.size
        // Guard repeats the caller's check because xStep divides by size - 1.
        if (size <= 1) return
        // Example: 5 samples give (480 - 24) / 4 = 114 px between points, putting the last point
        // at x 468.
        val xStep = (WIDTH - 2 * margin).toFloat() / (size - 1)

        val strokePath = Path()
        val fillPath = Path()

        val v0 = history[0]
        // Higher rates give smaller y because canvas y grows downward.
        val y0 = graphBottom - (v0.toFloat() / maxRate) * graphHeight
        strokePath.moveTo(margin.toFloat(), y0)
        // The fill outline starts at the baseline, rises to the first point, follows the line,
        // then drops back to the baseline to enclose the area.
        fillPath.moveTo(margin.toFloat(), graphBottom.toFloat())
        fillPath.lineTo(margin.toFloat(), y0)

        for (i in 1 until size) {
            val xp = margin + i * xStep
            val yp = graphBottom - (history[i].toFloat() / maxRate) * graphHeight
            strokePath.lineTo(xp, yp)
            fillPath.lineTo(xp, yp)
        }

        fillPath.lineTo(margin + (size - 1) * xStep, graphBottom.toFloat())
        fillPath.close()

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = colorFill
        }
        // Fill is painted before the stroke so the line stays visible on top.
        canvas.drawPath(fillPath, fillPaint)

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f
            color = colorStroke
        }
        canvas.drawPath(strokePath, strokePaint)
    }

    @JvmStatic
    fun formatSpeed(bytesPerSec: Long): String {
        // Uses binary units: 1536 gives "1.5 KB/s" and 1048576 gives "1.00 MB/s"; Locale.US keeps
        // a dot as decimal separator. Negative values take the first branch.
        return if (bytesPerSec < 1024L) {
            "$bytesPerSec B/s"
        } else if (bytesPerSec < 1024L * 1024L) {
            String.format(Locale.US, "%.1f KB/s", bytesPerSec / 1024.0)
        } else {
            String.format(Locale.US, "%.2f MB/s", bytesPerSec / (1024.0 * 1024.0))
        }
    }

}
