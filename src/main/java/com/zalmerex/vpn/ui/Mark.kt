/*
 * Draws the app's symbols: Mark paints each Glyph as a plain solid shape on a 24-unit grid, and
 * NodeFlag cuts one region's cell out of the shared flag sheet (26 x 26 cells, the row picked by
 * the code's first letter and the column by its second).
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Mark(
    glyph: Glyph,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    size: Int = 20,
    stroke: Float = 2f,
) {
    Canvas(modifier.size(size.dp)) {
        val u = this.size.minDimension / 24f
        val pen = Stroke(stroke * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun o(x: Float, y: Float) = Offset(x * u, y * u)
        fun path(xy: FloatArray) = Path().apply {
            moveTo(xy[0] * u, xy[1] * u)
            for (i in 2 until xy.size step 2) lineTo(xy[i] * u, xy[i + 1] * u)
        }
        fun fill(vararg xy: Float) = drawPath(path(xy).apply { close() }, tint)
        fun line(vararg xy: Float) = drawPath(path(xy), tint, style = pen)
        fun dot(x: Float, y: Float, r: Float) = drawCircle(tint, r * u, o(x, y))
        fun ring(x: Float, y: Float, r: Float) = drawCircle(tint, r * u, o(x, y), style = pen)
        fun box(l: Float, t: Float, r: Float, b: Float) = drawRect(tint, o(l, t), Size((r - l) * u, (b - t) * u))
        fun arc(l: Float, t: Float, d: Float, start: Float, sweep: Float) =
            drawArc(tint, start, sweep, false, o(l, t), Size(d * u, d * u), style = pen)
        when (glyph) {
            Glyph.HOME -> fill(3f, 11f, 12f, 3f, 21f, 11f, 19f, 11f, 19f, 21f, 5f, 21f, 5f, 11f)
            Glyph.NODES -> { line(18f, 6f, 6f, 12f, 18f, 18f); dot(6f, 12f, 3f); dot(18f, 6f, 3f); dot(18f, 18f, 3f) }
            Glyph.SERVICES -> { box(4f, 4f, 11f, 11f); box(13f, 4f, 20f, 11f); box(4f, 13f, 11f, 20f); box(13f, 13f, 20f, 20f) }
            Glyph.ACCOUNT -> { dot(12f, 8f, 4.5f); fill(4f, 21f, 5f, 16f, 8f, 14f, 16f, 14f, 19f, 16f, 20f, 21f) }
            Glyph.POWER -> { arc(5f, 5f, 14f, -60f, 300f); line(12f, 3f, 12f, 11f) }
            Glyph.GLOBE -> { ring(12f, 12f, 9f); line(3f, 12f, 21f, 12f); drawOval(tint, o(8f, 3f), Size(8f * u, 18f * u), style = pen) }
            Glyph.ROUTE -> { line(6f, 18f, 6f, 11f, 18f, 13f, 18f, 6f); dot(6f, 18f, 2.5f); dot(18f, 6f, 2.5f) }
            Glyph.ARROW -> { line(4f, 12f, 15f, 12f); fill(13f, 6f, 20f, 12f, 13f, 18f) }
            Glyph.UP -> fill(12f, 4f, 19f, 12f, 14.5f, 12f, 14.5f, 20f, 9.5f, 20f, 9.5f, 12f, 5f, 12f)
            Glyph.DOWN -> fill(12f, 20f, 19f, 12f, 14.5f, 12f, 14.5f, 4f, 9.5f, 4f, 9.5f, 12f, 5f, 12f)
            Glyph.REFRESH -> { arc(5f, 5f, 14f, 0f, 270f); fill(11f, 1.5f, 16f, 5f, 11f, 8.5f) }
            Glyph.SHIELD -> fill(12f, 2.5f, 20f, 5.5f, 19.5f, 13f, 12f, 21.5f, 4.5f, 13f, 4f, 5.5f)
            Glyph.BELL -> { fill(5f, 17f, 6.5f, 15f, 7f, 10f, 9f, 6.5f, 12f, 5f, 15f, 6.5f, 17f, 10f, 17.5f, 15f, 19f, 17f); dot(12f, 19.5f, 2f) }
            Glyph.BAG -> { fill(4f, 8f, 20f, 8f, 19f, 21f, 5f, 21f); arc(8f, 4f, 8f, 180f, 180f) }
            Glyph.RECEIPT -> fill(6f, 3f, 18f, 3f, 18f, 21f, 15f, 19f, 12f, 21f, 9f, 19f, 6f, 21f)
            Glyph.CHART -> { box(4f, 13f, 8f, 20f); box(10f, 8f, 14f, 20f); box(16f, 4f, 20f, 20f) }
            Glyph.PEOPLE -> {
                dot(9f, 8f, 3.5f); dot(17f, 9f, 3f)
                fill(2f, 20f, 3f, 15f, 6f, 13f, 12f, 13f, 15f, 15f, 16f, 20f)
                fill(16.5f, 13f, 20f, 13f, 22f, 15f, 22.5f, 19f, 17.5f, 19f)
            }
            Glyph.HEADSET -> { arc(4f, 4f, 16f, 180f, 180f); box(3f, 12f, 8f, 19f); box(16f, 12f, 21f, 19f) }
            Glyph.BACK -> fill(4f, 12f, 11f, 5f, 11f, 9.5f, 20f, 9.5f, 20f, 14.5f, 11f, 14.5f, 11f, 19f)
            Glyph.SETTINGS -> {
                for (i in 0 until 8) {
                    val a = i * Math.PI / 4
                    line(12f + 7f * cos(a).toFloat(), 12f + 7f * sin(a).toFloat(), 12f + 10f * cos(a).toFloat(), 12f + 10f * sin(a).toFloat())
                }
                drawCircle(tint, 5.5f * u, o(12f, 12f), style = Stroke(3.5f * u))
            }
            Glyph.SHARE -> { line(18f, 5f, 6f, 12f, 18f, 19f); dot(18f, 5f, 3f); dot(6f, 12f, 3f); dot(18f, 19f, 3f) }
            Glyph.CHECK -> line(5f, 12.5f, 10f, 17.5f, 19f, 7f)
            Glyph.CLOSE -> { line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f) }
            Glyph.CLOCK -> { ring(12f, 12f, 9f); line(12f, 7f, 12f, 12f, 16f, 14f) }
            Glyph.INFO -> { ring(12f, 12f, 9f); line(12f, 11f, 12f, 17f); dot(12f, 7.5f, 1.4f) }
            Glyph.SPEED -> { arc(3f, 5f, 18f, 180f, 180f); line(12f, 14f, 17f, 9f); dot(12f, 14f, 2f) }
            Glyph.STOP -> box(6f, 6f, 18f, 18f)
            Glyph.COPY -> { box(9f, 9f, 20f, 20f); drawRect(tint, o(4f, 4f), Size(11f * u, 11f * u), style = pen) }
            Glyph.PLUS -> { line(12f, 5f, 12f, 19f); line(5f, 12f, 19f, 12f) }
            Glyph.SEND -> fill(3f, 4f, 21f, 12f, 3f, 20f, 6f, 12f)
            Glyph.LOG_OUT -> { line(10f, 4f, 4f, 4f, 4f, 20f, 10f, 20f); line(9f, 12f, 16f, 12f); fill(15f, 7f, 21f, 12f, 15f, 17f) }
            Glyph.EXTERNAL -> { line(10f, 5f, 5f, 5f, 5f, 19f, 19f, 19f, 19f, 14f); line(11f, 13f, 18f, 6f); fill(13f, 4f, 20f, 4f, 20f, 11f) }
        }
    }
}

/** The region's flag, or a globe when the code names no cell of the sheet. */
@Composable
fun NodeFlag(code: String?, flags: ImageBitmap) {
    val row = code?.getOrNull(0)?.minus('A') ?: -1
    val column = code?.getOrNull(1)?.minus('A') ?: -1
    if (code?.length != 2 || row !in 0..25 || column !in 0..25) {
        Box(Modifier.size(24.dp, 18.dp), contentAlignment = Alignment.Center) { Mark(Glyph.GLOBE, size = 16) }
        return
    }
    Canvas(Modifier.size(24.dp, 18.dp)) {
        // The cell size comes from the sheet, so a sheet scaled for the screen density still
        // slices right.
        val w = flags.width / 26
        val h = flags.height / 26
        drawImage(
            flags,
            srcOffset = IntOffset(column * w, row * h),
            srcSize = IntSize(w, h),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
        )
    }
}
