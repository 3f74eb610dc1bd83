/*
 * Stands in for the app's missing symbol art: Mark paints each Glyph as one plain solid shape in
 * its tint (a circle, or a triangle pointing its way for UP and DOWN), and NodeFlag cuts one
 * region's cell out of the shared flag sheet (26 x 26 cells, the row picked by the code's first
 * letter and the column by its second).
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** [stroke] stays for the callers that pass it; a solid shape has no line to draw with it. */
@Composable
fun Mark(
    glyph: Glyph,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    size: Int = 20,
    @Suppress("UNUSED_PARAMETER") stroke: Float = 2f,
) {
    Canvas(modifier.size(size.dp)) {
        val w = this.size.width
        val h = this.size.height
        fun triangle(tip: Float, base: Float) =
            drawPath(Path().apply { moveTo(w / 2, tip); lineTo(w, base); lineTo(0f, base); close() }, tint)
        when (glyph) {
            Glyph.UP -> triangle(0f, h)
            Glyph.DOWN -> triangle(h, 0f)
            else -> drawCircle(tint)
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
