/*
 * Drives chat flows between two test users through the real UI and checks what ends up in storage.
 * Each test seeds users through TestKit, opens MainActivity as one user with `asUser`, and acts
 * through small text-based helpers that wait for a node before touching it. Assertions read the
 * chat document and its messages directly between UI sessions. Some tests set up state with Db
 * calls before the UI starts, such as an accepted chat or a pending delete request.
 */
package com.example.techtok

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Date
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Chats between anna and boris, driven through the chats tab and the chat screen. */
@RunWith(AndroidJUnit4::class)
class ChatsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var anna: UserProfile
    private lateinit var boris: UserProfile
    /**
     * This is a getter, so it is computed only after `setUp` has assigned the lateinit users.
     */
    private val id get() = chatId(anna.id, boris.id)

    @Before fun setUp() { TestKit.reset(); anna = TestKit.user("anna"); boris = TestKit.user("boris") }

    /** Runs [block] in MainActivity signed in as [u]. */
    private fun asUser(u: UserProfile, block: (ActivityScenario<MainActivity>) -> Unit) =
        TestKit.launch(u).use { wait("Лента"); block(it) }

    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Every wait allows 10 s. When the text never appears or never disappears, `waitUntil` throws
     * and the test fails.
     */
    private fun wait(t: String) = rule.waitUntil(10000) { has(t) }
    private fun gone(t: String) = rule.waitUntil(10000) { !has(t) }
    /**
     * Waiting first makes sure the node exists before clicking it. `waitForIdle` lets the
     * resulting recomposition finish before the next step.
     */
    private fun click(t: String) { wait(t); rule.onNodeWithText(t).performClick(); rule.waitForIdle() }
    private fun hold(t: String) { wait(t); rule.onNodeWithText(t).performTouchInput { longClick() }; rule.waitForIdle() }
    /**
     * The default ready text marks an open, normal chat. A chat with a pending delete request
     * needs "Подтвердить удаление" instead.
     */
    private fun openChat(handle: String, ready: String = "Удалить чат") { click("Сообщения"); click("@$handle"); wait(ready) }
    /** Clicks [e] in the open message menu (the reaction under the bubble shows the same text). */
    private fun react(e: String) { rule.onAllNodesWithText(e).filter(hasClickAction()).onFirst().performClick(); rule.waitForIdle() }
    private fun send(t: String) {
        // This targets the single editable field on screen, so it assumes the chat screen shows
        // only one text input.
        rule.onNode(hasSetTextAction()).performTextInput(t)
        rule.onNodeWithContentDescription("Отправить").performClick(); rule.waitForIdle()
    }
    private fun chat() = runBlocking { Db.chat(id) }
    /** The stored messages, oldest first (read directly: a snapshot listener would wait for the main looper this test holds). */
    private fun messages() = runBlocking {
        Firebase.firestore.collection("chats").document(id).collection("messages").orderBy("createdAt").get().await().documents.map { it.data!! }
    }

    /** anna writes "Привет" to boris and boris accepts. */
    private fun accepted() = runBlocking { Db.sendMessage(anna, boris.id, null, "Привет"); Db.respondChat(id, true) }

    @Test fun firstMessageToNonFollowerWaitsUntilAccepted() {
        asUser(anna) {
            click("Поиск"); rule.onNode(hasSetTextAction()).performTextInput("boris")
            click("@boris"); click("Написать")
            // boris does not follow anna, so her first message opens a pending chat. A second send
            // is refused with a notice and never stored.
            send("Привет"); wait("Ожидает ответа")
            send("Ещё"); wait("Чат ещё не одобрен")
        }
        // Only the first message was saved, and the chat is still pending.
        assertEquals(listOf("pending", "Привет"), listOf(chat()!!.status, messages().single()["text"]))
        asUser(boris) {
            click("Сообщения"); wait("ожидает · Привет")
            click("@anna"); click("Принять"); gone("Принять")
            send("Привет, Анна"); wait("Привет, Анна")
        }
        assertEquals("accepted", chat()!!.status)
        assertEquals(listOf(anna.id, boris.id), messages().map { it["senderId"] })
    }

    @Test fun menuRepliesReactsAndDeletes() {
        accepted()
        asUser(boris) {
            openChat("anna")
            // The long-pressed message is anna's, so its menu must offer Reply but not Delete.
            hold("Привет"); wait("Reply"); assertTrue("only own messages offer Delete", !has("Delete")); click("Reply")
            wait("Ответ @anna: Привет"); send("И тебе"); wait("↪ @anna: Привет")
            hold("Привет"); react("👍"); wait("👍")
            assertEquals(mapOf(boris.id to "👍"), messages().first()["reactions"])
            // Picking the same reaction again removes boris's reaction, which empties the
            // reactions map.
            hold("Привет"); react("👍"); gone("👍")
            assertEquals(emptyMap<String, String>(), messages().first()["reactions"] ?: emptyMap<String, String>())
            val r = messages().last()
            // boris's reply stores which message it quotes, along with that message's text and
            // author handle.
            assertEquals(listOf("first", "Привет", "anna"), listOf(r["replyToId"], r["replyToText"], r["replyToSender"]))
            hold("И тебе"); click("Delete"); gone("И тебе")
        }
        assertEquals(listOf("Привет"), messages().map { it["text"] })
    }

    @Test fun readingClearsMyUnreadOnly() {
        // After acceptance each side sends one more message. That leaves boris two unread messages
        // from anna and anna one from boris.
        accepted(); runBlocking { Db.sendMessage(boris, anna.id, chat(), "Привет!"); Db.sendMessage(anna, boris.id, chat(), "Как дела?") }
        asUser(boris) {
            click("Сообщения"); wait("2")
            click("@anna"); wait("Как дела?")
            // Leaving the chat should clear boris's badge of 2 while the last-message preview
            // stays.
            rule.onNodeWithContentDescription("Назад").performClick(); wait("Как дела?"); gone("2")
        }
        // Opening the chat reset only the reader's counter, and anna's count of 1 is left alone.
        assertEquals(listOf(0, 1), listOf(chat()!!.unread(boris.id), chat()!!.unread(anna.id)))
    }

    @Test fun uploadedStickerIsSentAndShown() {
        accepted()
        asUser(anna) { sc ->
            openChat("boris")
            rule.onNodeWithContentDescription("Стикеры").performClick(); click("Загрузить")
            val png = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "s.png").apply {
                outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // Robolectric records the picker launch. Dispatching RESULT_OK with the PNG's URI to
            // its request code stands in for the user choosing the file.
            sc.onActivity { a ->
                val req = shadowOf(a).nextStartedActivityForResult
                a.activityResultRegistry.dispatchResult(req.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            }
            rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("Стикер").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Стикер").performClick(); gone("Загрузить")
            rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("Стикер").fetchSemanticsNodes().isNotEmpty() }
        }
        val m = messages().last()
        // Exactly one object was stored under anna's sticker folder. The message URL must end with
        // that key minus its "media/" prefix.
        val path = TestKit.storage.objects.keys.single { it.startsWith("media/stickers/${anna.id}/") }
        assertTrue((m["stickerURL"] as String).endsWith(path.removePrefix("media/")))
        assertEquals("Стикер", chat()!!.lastMessage)
    }

    @Test fun chatDeleteNeedsBothSides() {
        accepted()
        asUser(anna) {
            openChat("boris")
            // Requesting, cancelling and requesting again must leave one active request owned by
            // anna.
            click("Удалить чат"); click("Отменить удаление"); click("Удалить чат"); wait("Отменить удаление")
        }
        assertEquals(anna.id, chat()!!.deleteRequestedBy)
        asUser(boris) {
            openChat("anna", "Подтвердить удаление")
            click("Подтвердить удаление"); wait("Сообщений пока нет")
        }
        assertNull(chat())
        assertTrue(messages().isEmpty())
    }

    @Test fun longChatShowsItsNewestMessageAndBothSidesStillDeleteIt() {
        accepted()
        runBlocking {
            val col = Firebase.firestore.collection("chats").document(id).collection("messages")
            val now = System.currentTimeMillis()
            // This writes 520 messages from boris, m001 to m520, one second apart, so №520 is the
            // newest. boris then asks to delete the chat, and anna confirms.
            for (i in 1..520) col.document("m%03d".format(i)).set(mapOf("senderId" to boris.id, "text" to "№$i", "createdAt" to Date(now + i * 1000L))).await()
            Db.requestDeleteChat(id, boris.id, chat()!!)
        }
        asUser(anna) {
            openChat("boris", "Подтвердить удаление"); wait("№520")
            click("Подтвердить удаление"); wait("Сообщений пока нет")
        }
        assertNull(chat())
    }
}
