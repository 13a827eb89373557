/*
 * Tests Db and Supa calls directly against the test backend that `TestKit.reset` clears before
 * each test. Each test creates its users and data through Db, calls the operation under test, and
 * reads back through Db or straight from stored documents. The tests cover system messages, the
 * feed limit, comments, follow requests, search eggs, message acceptance and storage upload and
 * delete.
 */
package com.example.techtok

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The Db calls that no screen reaches, and the rules that the screens rest on. */
@RunWith(AndroidJUnit4::class)
class DbTest {
    @Before fun setUp() = TestKit.reset()

    /**
     * This reads the titles stored in a user's notifications collection, bypassing the Db
     * filtering.
     */
    private suspend fun notices(uid: String) =
        userDoc(uid).collection("notifications").get().await().documents.map { it.getString("title") }

    /**
     * A `nanoTime` suffix gives each post a distinct id. The post is created already approved.
     */
    private suspend fun post(author: UserProfile) = Video("v" + System.nanoTime(), author.id, author.username, "",
        emptyList(), "m", "", MediaType.VIDEO, VideoStatus.APPROVED, 0, 0, Date()).also { Db.createVideo(it) }

    @Test fun systemMessagesPrefixesHiddenBroadcastsAndStaleNotices() = runBlocking {
        val a = TestKit.user("anna"); val b = TestKit.user("boris")
        Db.sendBroadcast("Всем", "привет", b.id)
        Db.sendBroadcast("Скрыть", "x", b.id)
        Db.notify(a.id, b.id, "Лично", "текст")
        Db.notify(a.id, b.id, "Про удалённое", "текст", videoId = "gone")
        val list = Db.systemMessages(a.id)
        // Broadcast ids start with "b_" and personal notices with "n_". The notice tied to the
        // missing video "gone" is left out of the list.
        assertEquals(setOf("b_", "n_"), list.map { it.id.take(2) }.toSet())
        assertEquals(setOf("Всем", "Скрыть", "Лично"), list.map { it.title }.toSet())
        // After the listing, only "Лично" remains stored, so the notice for the missing video was
        // removed from storage.
        assertEquals(listOf("Лично"), notices(a.id))
        // Deleting the broadcast "Скрыть" for anna hides it only for her, and boris still sees it.
        list.filter { it.title != "Всем" }.forEach { Db.deleteSystemMessage(a.id, it) }
        assertEquals(listOf("Всем"), Db.systemMessages(a.id).map { it.title })
        assertTrue(Db.systemMessages(b.id).any { it.title == "Скрыть" })
    }

    @Test fun feedKeepsTheNewestOfManyApprovedPosts() = runBlocking {
        val a = TestKit.user("anna")
        // This creates 101 posts, f000 to f100, dated i seconds after the epoch. The feed runs
        // newest first and ends at f001, so only the newest 100 are kept.
        for (i in 0..100) Db.createVideo(Video("f%03d".format(i), a.id, a.username, "", emptyList(), "m", "",
            MediaType.VIDEO, VideoStatus.APPROVED, 0, 0, Date(i * 1000L)))
        val feed = Db.feed()
        assertEquals(listOf("f100", "f001"), listOf(feed.first().id, feed.last().id))
    }

    @Test fun commentsWithMentionCountAndAuthorLike() = runBlocking {
        val a = TestKit.user("anna"); val b = TestKit.user("boris")
        val v = post(a)
        Db.addComment(v.id, b, "привет @anna")
        Db.addComment(v.id, b, "и @boris")
        // Only the mention of anna notifies anyone. boris mentioning himself produces no notice.
        assertEquals(listOf("@boris упомянул(а) вас в комментарии"), notices(a.id))
        assertTrue(notices(b.id).isEmpty())
        val cs = Db.comments(v.id)
        assertEquals(2, Db.video(v.id)!!.commentCount)
        // A like from the post's author sets `likedByAuthor` and raises the count to 1.
        Db.setCommentLike(v.id, cs[0].id, a.id, true, byAuthor = true)
        assertTrue(Db.comments(v.id)[0].let { it.likedByAuthor && it.likeCount == 1 })
        assertEquals(setOf(cs[0].id), Db.likedCommentIDs(a.id, v.id))
        // Deleting both comment ids drops the post's comment count from 2 back to 0.
        Db.deleteComment(v.id, cs.map { it.id })
        assertEquals(0, Db.video(v.id)!!.commentCount)
        assertTrue(Db.comments(v.id).isEmpty())
    }

    @Test fun followRequestAndCancel() = runBlocking {
        // anna's profile is private, so following her creates a request instead of a follow.
        val a = TestKit.user("anna", fields = mapOf("isPrivate" to true)); val b = TestKit.user("boris")
        Db.requestFollow(b, a.id)
        assertEquals(listOf(b.id), Db.requestIDs(a.id))
        assertTrue(Db.hasRequested(b.id, a.id))
        assertEquals(listOf("Запрос на подписку"), notices(a.id))
        Db.cancelRequest(b.id, a.id)
        assertTrue(Db.requestIDs(a.id).isEmpty())
        assertFalse(Db.isFollowing(b.id, a.id))
    }

    @Test fun searchEggsAddAndDelete() = runBlocking {
        // The keyword is trimmed and lowercased. An empty scope is stored as "both".
        Db.addEgg(" Секрет ", "Тсс", "", true)
        val egg = Db.searchEggs().single()
        assertEquals(listOf("секрет", "both"), listOf(egg.keyword, egg.scope))
        assertTrue(egg.forbidden)
        Db.deleteEgg(egg.id)
        assertTrue(Db.searchEggs().isEmpty())
    }

    @Test fun sendMessageAcceptsOnlyFollowersOrOpenInboxes() = runBlocking {
        val a = TestKit.user("anna"); val open = TestKit.user("open", fields = mapOf("openMessages" to true))
        val fan = TestKit.user("fan"); val other = TestKit.user("other")
        Db.follow(fan.id, a.id, true)
        // An open inbox and a follower of anna both get accepted chats, while "other" gets a
        // pending one.
        for (u in listOf(open, fan)) Db.sendMessage(a, u.id, null, "привет")
        Db.sendMessage(a, other.id, null, "привет")
        assertEquals(listOf("accepted", "accepted", "pending"),
            listOf(open, fan, other).map { Db.chat(chatId(a.id, it.id))!!.status })
        val accepted = Db.chat(chatId(a.id, fan.id))
        Db.sendMessage(a, fan.id, accepted, "ещё")
        // The second message in the accepted chat raises fan's unread count to 2.
        assertEquals(2, Db.chat(accepted!!.id)!!.unread(fan.id))
        // Writing again into the pending chat must throw AppError with the "not approved" text.
        try { Db.sendMessage(a, other.id, Db.chat(chatId(a.id, other.id)), "ещё"); fail() }
        catch (e: AppError) { assertEquals("Чат ещё не одобрен", e.message) }
    }

    @Test fun supaUploadThenDelete() = runBlocking {
        val f = File.createTempFile("upload", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val url = Supa.upload(ApplicationProvider.getApplicationContext(), Uri.fromFile(f), "t/a.bin", "application/octet-stream")
        assertTrue(URL(url).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        Supa.delete("t/a.bin")
        // Objects are stored under a "media/" prefix, so the deleted key is checked with it.
        assertFalse("media/t/a.bin" in TestKit.storage.objects)
    }
}
