/*
 * Runs the share sheet on a watch link that carries a playlist id, against the ShareFlow server.
 * Here route serves a two-page playlist and per-video JSON, and item 2's info fails with a 404.
 * The test checks that the rest are queued in playlist order with the failure counted, one service
 * start per job. listId is also unit-tested on host, id length and list prefix.
 */
package com.miribex.kerodownload

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistTest : ShareFlow() {
    /**
     * Item n gets the 11-character id plItem0000n, for example plItem00001.
     */
    private fun item(n: Int) = """{"url":"https://youtu.be/plItem0000$n","name":"item $n"}"""
    override fun route(p: String) = when {
        // The first page links to /page2 on the same server, and that page's null next ends
        // paging. That makes three items in all.
        p.startsWith("/playlist?list=PL0123456789") -> """{"name":"My List","items":[${item(1)},${item(2)}],"next":"$b/page2"}"""
        p == "/page2" -> """{"items":[${item(3)}],"next":null}"""
        // This check comes before the /watch branch, so item 2's info request gets a 404.
        p.contains("plItem00002") -> null             // this item's info fails
        // The video id after v= becomes the title, which is why titles equal ids below.
        p.startsWith("/watch") -> videoJson(b, p.substringAfter("v="))
        else -> null
    }

    @Test fun wholePlaylistIsQueuedInOrderAndFailuresCounted() {
        val a = share("https://www.youtube.com/watch?v=plItem00001&list=PL0123456789")
        until { "القائمة كاملة: أعلى جودة" in a.root.texts() }
        assertTrue(a.root.texts().containsAll(listOf("My List", "3 فيديو في القائمة", "الفيديو ده بس")))
        a.root.tap("القائمة كاملة: أعلى جودة")
        until { a.root.texts().any { it.startsWith("تمت إضافة") } }
        assertTrue("تمت إضافة 2 فيديو للتحميل (1 فشلوا)" in a.root.texts())
        assertEquals(listOf("https://youtu.be/plItem00001", "https://youtu.be/plItem00003"), Store.jobs.map { it.referer })
        assertEquals(listOf("plItem00001", "plItem00003"), Store.jobs.map { it.title })
        // Best quality pairs the 1080p video-only stream with the 128 kbps m4a, not the 160 kbps
        // webm.
        assertTrue(Store.jobs.all { it.label.startsWith("1080p") && it.urls == listOf("$b/vo1080.mp4", "$b/a128.m4a") })
        // generateSequence stops when nextStartedService returns null, so there must be exactly
        // one start per job, in job order.
        assertEquals(Store.jobs.map { it.id }, generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra("id") }.toList())
    }

    @Test fun listIdRefusesOtherHostsShortIdsAndMixes() {
        // The short host is accepted with a 12-character PL id.
        assertEquals("PL0123456789", Playlists.listId("https://youtu.be/abcdefghijk?list=PL0123456789"))
        assertNull(Playlists.listId("https://example.com/watch?v=abcdefghijk&list=PL0123456789"))
        // PL1234567 has only 9 characters, and it is refused.
        assertNull(Playlists.listId("https://www.youtube.com/playlist?list=PL1234567"))
        // An RD list id is refused even on the right host.
        assertNull(Playlists.listId("https://www.youtube.com/watch?v=abcdefghijk&list=RDabcdefghijk"))
    }
}
