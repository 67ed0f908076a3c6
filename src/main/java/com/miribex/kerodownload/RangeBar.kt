/*
 * A horizontal range picker for a media clip. It draws up to eight thumbnails in a rounded strip,
 * dims the parts outside the chosen start–end span, frames the span with orange handles, and shows
 * a white playback marker. timeToX and xToTime map milliseconds linearly between the two side
 * paddings, and both drawing and touch handling use them. A touch near a handle drags that handle;
 * any other touch moves the playback position. Each change is clamped, redrawn and sent to the
 * listener. setRange must be called first, because while durMs is zero touches are ignored.
 */
package com.miribex.kerodownload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * شريط نطاق للوسائط: مقبضان للبداية والنهاية لتحديد الجزء،
 * موضع تشغيل (خط أبيض)، وصور مصغّرة مقصوصة بمسار دائري. اتجاهه LTR دائماً.
 */
class RangeBar(ctx: Context) : View(ctx) {

    /**
     * onHandle gives a handle's new time, with dragging true during the gesture and false on
     * release. onSeek gives a touched playback time, always inside start..end.
     */
    interface Listener {
        fun onHandle(isStart: Boolean, ms: Long, dragging: Boolean)
        fun onSeek(ms: Long)
    }

    var listener: Listener? = null
    var durMs = 0L            // مدة الفيديو الكاملة
        private set
    var startMs = 0L; private set
    var endMs = 0L; private set
    /**
     * Smallest allowed span between start and end. The clamps below cut it down to durMs when the
     * clip is shorter than the gap.
     */
    var minGapMs = 1000L
    /**
     * While startMs is zero or more, the default -1 keeps the marker hidden until a position is
     * set.
     */
    var posMs = -1L           // موقع التشغيل الحالي
    // صور مصغّرة موزّعة على عرض الشريط
    private val thumbs = arrayOfNulls<Bitmap>(THUMBS)
    private val dens = resources.displayMetrics.density
    private val padPx = 16f * dens
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var drag = 0      // 0 لا شيء، 1 مقبض البداية، 2 مقبض النهاية، 3 تحريك موضع التشغيل
    init {
        // الشريط دائماً LTR بصرف النظر عن لغة الجهاز
        layoutDirection = LAYOUT_DIRECTION_LTR
    }

    /**
     * Unlike setStart and setEnd, this stores the values without clamping.
     */
    fun setRange(dur: Long, s: Long, e: Long) { durMs = dur; startMs = s; endMs = e; invalidate() }
    /**
     * The upper bound is end minus the gap. For example, with endMs 10000 and minGapMs 1000, start
     * can be at most 9000.
     */
    fun setStart(ms: Long) { startMs = ms.coerceIn(0L, (endMs - minGapMs.coerceAtMost(durMs))); invalidate() }
    /**
     * The lower bound is start plus the gap, capped at the duration. For example, with start 5000
     * and duration 60000, end stays in 6000..60000.
     */
    fun setEnd(ms: Long) { endMs = ms.coerceIn((startMs + minGapMs).coerceAtMost(durMs), durMs); invalidate() }

    /** يضع صورة مصغّرة عند فهرسها ويعيد الرسم. */
    fun setThumb(i: Int, b: Bitmap) { if (i in 0 until THUMBS) { thumbs[i] = b; postInvalidate() } }

    /**
     * For example, with width 1000 px and padPx 48 (density 3), the track is 904 px wide, so 30000
     * ms of a 60000 ms clip maps to x = 48 + 452 = 500.
     */
    private fun timeToX(ms: Long): Float =
        padPx + (width - 2 * padPx) * if (durMs > 0) ms.toFloat() / durMs else 0f
    /**
     * The fraction is clamped to 0..1, so touches in the padding snap to 0 or durMs.
     */
    private fun xToTime(x: Float): Long =
        (((x - padPx) / (width - 2 * padPx)).coerceIn(0f, 1f) * durMs).toLong()

    override fun onDraw(c: Canvas) {
        val cy0 = 8f * dens; val cy1 = height - 8f * dens; val L = padPx; val R = width - padPx
        // قص مدوّر + صور مصغّرة مصطفّة على عرض الشريط
        val clip = Path().apply { addRoundRect(RectF(L, cy0, R, cy1), 8f * dens, 8f * dens, Path.Direction.CW) }
        // Thumbnails and dimming are drawn inside the rounded clip. restore() comes before the
        // frame and handles, which reach outside the strip.
        c.save(); c.clipPath(clip)
        paint.style = Paint.Style.FILL; paint.color = Color.parseColor("#1E2748")
        c.drawRect(L, cy0, R, cy1, paint)
        val sw = (R - L) / THUMBS
        for (i in 0 until THUMBS) {
            val bmp = thumbs[i] ?: continue
            // Each slice is one eighth of the track, plus 1 px of overlap into the next slice so
            // no gap shows between them.
            val dst = RectF(L + sw * i, cy0, L + sw * (i + 1) + 1, cy1)
            // قص الصورة لتملأ كل شريحة بلا تمطيط
            val scale = maxOf(dst.width() / bmp.width, dst.height() / bmp.height)
            val sxw = dst.width() / scale; val syh = dst.height() / scale
            val src = Rect(((bmp.width - sxw) / 2).toInt(), ((bmp.height - syh) / 2).toInt(),
                ((bmp.width + sxw) / 2).toInt(), ((bmp.height + syh) / 2).toInt())
            c.drawBitmap(bmp, src, dst, null)
        }
        // تظليل ما خارج النطاق
        paint.color = Color.argb(170, 5, 8, 20)
        c.drawRect(L, cy0, timeToX(startMs), cy1, paint)
        c.drawRect(timeToX(endMs), cy0, R, cy1, paint)
        c.restore()

        // إطار برتقالي لما بين المقبضين
        val startX = timeToX(startMs); val endX = timeToX(endMs); val handleW = 14f * dens
        paint.color = Color.parseColor("#FF9A1F"); paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * dens
        c.drawLine(startX, cy0 + 1.5f * dens, endX, cy0 + 1.5f * dens, paint)
        c.drawLine(startX, cy1 - 1.5f * dens, endX, cy1 - 1.5f * dens, paint)
        // مقبضان جانبيان عند أطراف النطاق
        paint.style = Paint.Style.FILL
        // The start handle sits just left of startX and the end handle just right of endX. Each is
        // handleW wide, reaches 4dp beyond the strip, and has a dark grip line in its middle.
        listOf(true, false).forEach { left ->
            val cx = if (left) startX - handleW / 2 else endX + handleW / 2
            val box = RectF(cx - handleW / 2, cy0 - 4f * dens, cx + handleW / 2, cy1 + 4f * dens)
            paint.color = Color.parseColor("#FF9A1F")
            c.drawRoundRect(box, 5f * dens, 5f * dens, paint)
            paint.color = Color.parseColor("#2A1A00")
            val cyMid = (box.top + box.bottom) / 2
            c.drawRoundRect(RectF(cx - 1.2f * dens, cyMid - 9f * dens, cx + 1.2f * dens, cyMid + 9f * dens), dens, dens, paint)
        }
        // مؤشر التشغيل (خط أبيض) عند الموقع الحالي
        if (posMs in startMs..endMs) {
            paint.color = Color.WHITE
            c.drawRoundRect(RectF(timeToX(posMs) - 1.5f * dens, cy0 - 6f * dens, timeToX(posMs) + 1.5f * dens, cy1 + 6f * dens), dens, dens, paint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With no duration set, touches are consumed but do nothing.
        if (durMs <= 0) return true
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // lx and rx are the handle centres, half of the 14dp handle width outside the
                // range edges. A handle within 30dp is grabbed, a tie goes to the start handle,
                // and any other touch seeks.
                val lx = timeToX(startMs) - 7f * dens; val rx = timeToX(endMs) + 7f * dens
                val dl = Math.abs(e.x - lx); val dr = Math.abs(e.x - rx); val fat = 30f * dens
                drag = when {
                    dl <= fat && dl <= dr -> 1
                    dr <= fat -> 2
                    else -> 3
                }
                // Applying the move right away makes a simple tap seek, or move a handle, at once.
                move(e.x, true)
            }
            MotionEvent.ACTION_MOVE -> move(e.x, true)
            // The last move reports dragging false, so the listener can tell that the gesture
            // ended.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { move(e.x, false); drag = 0 }
        }
        return true
    }

    private fun move(px: Float, dragging: Boolean) {
        when (drag) {
            1 -> { // طرف البداية: بين 0 وقبل الطرف الآخر بفجوة دنيا
                // Adding 7dp turns a touch on the handle's centre back into the range edge. The
                // clamp matches setStart.
                val t = xToTime(px + 7f * dens).coerceIn(0L, (endMs - minGapMs.coerceAtMost(durMs)))
                startMs = t; invalidate(); listener?.onHandle(true, t, dragging)
            }
            2 -> { // طرف النهاية: بعد الآخر وحتى مدة الفيديو
                val t = xToTime(px - 7f * dens).coerceIn((startMs + minGapMs).coerceAtMost(durMs), durMs)
                endMs = t; invalidate(); listener?.onHandle(false, t, dragging)
            }
            // The playback position can only be set inside the selected span.
            3 -> { val t = xToTime(px).coerceIn(startMs, endMs); posMs = t; invalidate(); listener?.onSeek(t) }
        }
    }

    companion object { const val THUMBS = 8 }
}
