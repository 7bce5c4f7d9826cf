/*
 * Renders a graph view offscreen into a bitmap and encodes that bitmap as PNG bytes or a one-page
 * PDF. `render` first maps each view node to its slot in the position arrays. It then fits the
 * bounding box plus a margin within `maxSide` pixels and draws in layers: all edges, then each
 * node's shape followed by its label, so nodes cover the lines. `png` and `pdf` only consume a
 * finished bitmap, and `pdf` scales it onto a page beneath a title.
 */
package com.alrerix.android.graph

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Offscreen renderer for graph exports: edges, nodes and labels drawn to a bitmap,
 * plus PNG and PDF encoding of the result.
 */
object GraphImage {

    fun render(
        view: GraphView,
        positions: GraphPositions,
        colors: GraphExportColors,
        density: Float = 2f,
        maxSide: Int = 2400,
    ): Bitmap {
        val nodeCount = view.nodes.size
        // Maps a view index to a positions index, with -1 for nodes that have no position; every
        // later loop skips these, and edges touching them are skipped too.
        val order = IntArray(nodeCount) { i -> positions.index[view.nodes[i].id] ?: -1 }
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until nodeCount) {
            val k = order[i]
            if (k < 0) continue
            minX = min(minX, positions.x[k]); minY = min(minY, positions.y[k])
            maxX = max(maxX, positions.x[k]); maxY = max(maxY, positions.y[k])
        }
        // With no positioned node the bounds would stay infinite, so a fixed 200-unit box around
        // the origin stands in.
        if (minX == Float.MAX_VALUE) {
            minX = -100f; minY = -100f; maxX = 100f; maxY = 100f
        }
        val margin = 60f
        val srcW = (maxX - minX + margin * 2) * density
        val srcH = (maxY - minY + margin * 2) * density
        // The scale only ever shrinks the image. For example, a 1000-unit span gives (1000+120)*2
        // = 2240, so fit is 1; a 1500-unit span gives 3240, so fit is about 0.741 and the width
        // becomes 2400.
        val fit = min(1f, maxSide / max(srcW, srcH))
        val bitmap = Bitmap.createBitmap(
            max(1, (srcW * fit).toInt()),
            max(1, (srcH * fit).toInt()),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(colors.background)
        val scale = fit * density
        canvas.scale(scale, scale)
        // Because of the scale and translate, the drawing calls below use raw layout coordinates,
        // and the minimum corner lands `margin` units inside the bitmap.
        canvas.translate(-minX + margin, -minY + margin)

        val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.2f
            color = colors.edge
            alpha = 128
        }
        // The copy keeps width, color and alpha; tag edges differ only by a 3-on, 4-off dash.
        val tagEdgePaint = Paint(edgePaint).apply {
            pathEffect = DashPathEffect(floatArrayOf(3f, 4f), 0f)
        }
        for (e in view.edges) {
            val a = order[e.a]; val b = order[e.b]
            if (a < 0 || b < 0) continue
            canvas.drawLine(
                positions.x[a], positions.y[a], positions.x[b], positions.y[b],
                if (e.kind == GraphEdgeKind.Tag) tagEdgePaint else edgePaint,
            )
        }

        val nodePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 12f; color = colors.text; textAlign = Paint.Align.CENTER
            // Semi-bold 600 on API 28+, plain bold before.
            typeface =
                if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, 600, false)
                else Typeface.DEFAULT_BOLD
        }
        // Tag labels: slightly larger and bold, colored with the tag's name ink.
        val tagLabelPaint = Paint(labelPaint).apply {
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
        }
        // Background-colored outline drawn under each label.
        val haloPaint = Paint(labelPaint).apply {
            style = Paint.Style.STROKE; strokeWidth = 3f
            strokeJoin = Paint.Join.ROUND
            color = colors.background; alpha = 230
        }

        for ((i, node) in view.nodes.withIndex()) {
            val k = order[i]
            if (k < 0) continue
            val px = positions.x[k]; val py = positions.y[k]
            val isTag = node.kind == GraphKind.Tag
            val r = graphNodeRadius(node.kind, view.degree[i])
            val fill = colors.kinds[node.kind] ?: colors.primary

            // Non-tag hubs with degree above 4 get a faint disc at 2.2 times the radius. Alpha is
            // set after color because setting color replaces alpha.
            if (!isTag && view.degree[i] > 4) {
                nodePaint.color = fill
                nodePaint.alpha = 26
                canvas.drawCircle(px, py, r * 2.2f, nodePaint)
            }
            nodePaint.alpha = 255
            if (isTag) {
                // A tag is a square rotated 45 degrees: a half-side of r/√2 puts the diamond's
                // tips at distance r.
                val half = Math.sqrt(2.0).toFloat()
                val side = r / half
                val corner = side * 2f * GraphLegibility.TAG_CORNER
                // `save`/`restore` keep the rotation from leaking into later nodes and labels.
                canvas.save()
                canvas.rotate(45f, px, py)
                nodePaint.color = colors.tagFill(node.color)
                canvas.drawRoundRect(
                    RectF(px - side, py - side, px + side, py + side), corner, corner, nodePaint,
                )
                ringPaint.color = colors.ring
                ringPaint.alpha = (255 * GraphLegibility.TAG_RING_ALPHA).roundToInt()
                // The ring width scales with the radius; r = 13.8 gives a width of 1.5.
                ringPaint.strokeWidth = r * (1.5f / 13.8f)
                canvas.drawRoundRect(
                    RectF(px - side, py - side, px + side, py + side), corner, corner, ringPaint,
                )
                canvas.restore()
            } else {
                nodePaint.color = fill
                canvas.drawCircle(px, py, r, nodePaint)
            }

            // Synthetic nodes carry no label.
            val name = if (node.synthetic) "" else node.title.take(40).let { if (isTag) "#$it" else it }
            if (name.isBlank()) continue
            // Export shows hubs always, others only when the set is small enough to read.
            if (view.degree[i] >= 3 || view.nodes.size <= 60) {
                // `apply` mutates the shared tag paint, so its color is reset for every tag drawn.
                val lp = if (isTag) tagLabelPaint.apply { color = colors.tagName(node.color) } else labelPaint
                haloPaint.textSize = lp.textSize
                haloPaint.typeface = lp.typeface
                // The halo stroke is drawn first, with the label's size and typeface, so the
                // filled text sits on a background-colored outline 14 units below the node's edge.
                canvas.drawText(name, px, py + r + 14f, haloPaint)
                canvas.drawText(name, px, py + r + 14f, lp)
            }
        }
        return bitmap
    }

    fun png(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    fun pdf(title: String, bitmap: Bitmap): ByteArray {
        val pdf = PdfDocument()
        // The page is 842 by 595 points.
        val page = pdf.startPage(PdfDocument.PageInfo.Builder(842, 595, 1).create()) // A4 landscape
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 18f; color = 0xFF171717.toInt()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        page.canvas.drawColor(Color.WHITE)
        page.canvas.drawText(title, 34f, 52f, paint)
        // This leaves a 34-point side margin, an image top at 74 below the title, and a 34-point
        // bottom margin. For a 2400×1200 bitmap, scale = min(0.3225, 0.406), which gives 774×387
        // at left 34.
        val avail = 842f - 68f; val topAvail = 595f - 74f - 34f
        val scale = min(avail / bitmap.width, topAvail / bitmap.height)
        val w = bitmap.width * scale; val h = bitmap.height * scale
        val left = (842f - w) / 2f
        page.canvas.drawBitmap(
            bitmap, null, RectF(left, 74f, left + w, 74f + h), Paint(Paint.FILTER_BITMAP_FLAG),
        )
        pdf.finishPage(page)
        // `close` must come after `writeTo`, since the document cannot be written once closed.
        val out = ByteArrayOutputStream(); pdf.writeTo(out); pdf.close()
        return out.toByteArray()
    }
}
