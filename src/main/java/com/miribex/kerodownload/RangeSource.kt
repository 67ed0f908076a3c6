/*
 * Serves a remote file to Android media APIs by fetching 1 MB HTTP byte ranges and keeping
 * recently used blocks in memory. getSize learns the total length once from a one-byte probe.
 * readAt maps each position to a block, takes it from the cache or fetchBlock, and copies across
 * block boundaries. Both public reads are synchronized, so the size and the cache are used by one
 * thread at a time.
 */
package com.miribex.kerodownload

import android.media.MediaDataSource
import android.webkit.CookieManager
import okhttp3.Request

/**
 * يحوّل رابطاً مباشراً إلى MediaDataSource يقرأ
 * عبر HTTP Range مع كاش لكتل ثابتة.
 * كل كتلة تُجلب من الشبكة يُبلَّغ عن حجمها عبر onBytes().
 */
internal class RangeSource(
    private val url: String,
    private val referer: String?,
    private val onBytes: (Long) -> Unit
) : MediaDataSource() {

    private val blockSize = 1024L * 1024L       // 1MB لكل جلبة
    /**
     * -1 means the size is not yet known; getSize sets it once and later calls reuse it.
     */
    private var totalSize = -1L
    // كاش LRU بسيط: حتى 12 كتلة (~12MB) لتفادي إعادة الجلب
    private val cache = object : LinkedHashMap<Long, ByteArray>(16, 0.75f, true) {
        // The access-order flag (true) makes each get move a block to the end, so the entry
        // dropped after a 13th insert is the least recently read one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>?) = size > 12
    }

    private fun req(from: Long, to: Long): Request {
        val b = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0")
            .header("Range", "bytes=$from-$to")
        if (!referer.isNullOrEmpty()) b.header("Referer", referer)
        try {
            val ck = CookieManager.getInstance().getCookie(url)
            // Cookie lookup failures are swallowed, so the request still goes out without cookies.
            if (!ck.isNullOrEmpty()) b.header("Cookie", ck)
        } catch (_: Exception) {}
        return b.build()
    }

    @Synchronized
    override fun getSize(): Long {
        if (totalSize >= 0) return totalSize
        // نسأل عن الحجم بطلب صغير (بايت 0-0) ونقرأ Content-Range
        App.client.newCall(req(0, 0)).execute().use { r ->
            if (r.code != 206) throw RuntimeException("الخادم لا يدعم التحميل الجزئي")
            val cr = r.header("Content-Range") // مثل: bytes 0-0/12345678
            // A header like "bytes 0-0/12345678" gives 12345678; a missing header or a non-numeric
            // total throws.
            totalSize = cr?.substringAfter('/')?.toLongOrNull()
                ?: throw RuntimeException("حجم غير معروف")
        }
        return totalSize
    }

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, n: Int): Int {
        val size = getSize()
        if (position >= size) return -1
        var read = 0
        // This clamps the request to the bytes left: with size 3,000,000, position 2,999,000 and n
        // 4096, want is 1000.
        val want = minOf(n.toLong(), size - position).toInt()
        var pos = position
        while (read < want) {
            val blockIdx = pos / blockSize
            val block = cache[blockIdx] ?: fetchBlock(blockIdx, size).also { cache[blockIdx] = it }
            // For example, pos 1,500,000 gives blockIdx 1 and inBlock 451,424.
            val inBlock = (pos - blockIdx * blockSize).toInt()
            val canCopy = minOf(block.size - inBlock, want - read)
            // A block shorter than expected stops the loop here instead of spinning.
            if (canCopy <= 0) break
            System.arraycopy(block, inBlock, buffer, offset + read, canCopy)
            read += canCopy
            pos += canCopy
        }
        return if (read == 0) -1 else read
    }

    private fun fetchBlock(blockIdx: Long, total: Long): ByteArray {
        val start = blockIdx * blockSize
        // The last block is cut at the file end: with total 2,500,000 and blockIdx 2, start is
        // 2,097,152 and end is 2,499,999.
        val end = minOf(start + blockSize, total) - 1
        // إعادة محاولة بسيطة للميغابايت الواحد
        var lastErr: Exception? = null
        repeat(3) {
            try {
                App.client.newCall(req(start, end)).execute().use { r ->
                    if (r.code != 206 && r.code != 200) throw RuntimeException("خطأ من السيرفر (${r.code})")
                    val bytes = r.body!!.bytes()
                    // Only network fetches are reported, so cache hits add nothing to onBytes.
                    onBytes(bytes.size.toLong())
                    return bytes
                }
            } catch (e: Exception) { lastErr = e }
        }
        throw lastErr ?: RuntimeException("فشل القراءة")
    }

    override fun close() { cache.clear() }
}
