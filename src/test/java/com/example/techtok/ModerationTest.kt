/*
 * Checks the moderation screens as moderators and admins use them: approving or rejecting pending
 * posts, editing captions, changing roles, and banning or deleting users. Each test resets
 * TestKit, seeds users and posts straight into Db, and reaches the screen through the app's own
 * navigation with moderate(). It then acts through the UI and polls the stores with until, because
 * the writes land after the tap. Several tests end by waiting for the screen to settle, so no work
 * is left running when the next test starts.
 */
package com.example.techtok

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ModerationTest : ScreenTest() {
    @Before fun setUp() = TestKit.reset()

    /**
     * Runs the suspend check under runBlocking on each poll of waitUntil, for up to 5000 ms.
     */
    private fun until(check: suspend () -> Boolean) = rule.waitUntil(5000) { runBlocking { check() } }

    /**
     * Posts are photos captioned "пост <id>", which the tests find on screen. path is the storage
     * key of the media and is empty unless a test uploads a file.
     */
    private fun post(id: String, by: UserProfile, status: VideoStatus = VideoStatus.PENDING, path: String = "") = runBlocking {
        Db.createVideo(Video(id, by.id, by.username, "пост $id", emptyList(), "", path, MediaType.PHOTO, status, 0, 0, Date()))
    }

    /** Signs [mod] in and goes the app's way: profile, gear, "Модерация", then the tab [tab]. */
    private fun moderate(mod: UserProfile, tab: String? = null) {
        TestKit.launch(mod); see("Сообщения")
        click("Профиль"); icon("Настройки")
        rule.onNodeWithText("Модерация").performScrollTo().performClick()
        // With no tab given, the test stays on the screen moderation opens to, where the approve
        // and reject tests find the pending post.
        tab?.let { see(it); click(it) }
    }

    @Test fun approvingPutsPostInFeedAndNotifiesAuthor() {
        val mod = TestKit.user("mod", Role.MODERATOR); val anna = TestKit.user("anna"); post("p1", anna)
        moderate(mod); see("пост p1"); click("Одобрить")
        // Both the status change and the author's system message must be stored before the test
        // moves on.
        until { Db.video("p1")?.status == VideoStatus.APPROVED && Db.systemMessages(anna.id).any { it.title == "Видео одобрено" } }
        see("Новых видео нет")
        // Moderation covers settings: its back button is the last one.
        rule.onAllNodesWithContentDescription("Назад").onLast().performClick()
        // The second back press closes settings and returns to the tab bar.
        rule.onNodeWithContentDescription("Назад").performClick()
        click("Лента")
        // The approved post must now reach the feed under its video_<id> tag.
        rule.waitUntil(5000) { rule.onAllNodes(hasTestTag("video_p1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun rejectingRemovesPostAndMediaAndNotifiesReason() {
        val mod = TestKit.user("mod", Role.MODERATOR); val anna = TestKit.user("anna")
        // The temp file gives Supa.upload real bytes to read, though their content is not checked.
        val f = File.createTempFile("media", ".jpg").apply { writeText("jpeg") }
        runBlocking { Supa.upload(ApplicationProvider.getApplicationContext<Context>(), Uri.fromFile(f), "videos/p2.jpg", "image/jpeg") }
        // Uploads land under a "media/" prefix in TestKit's storage, which the removal check below
        // relies on.
        assertTrue("media/videos/p2.jpg" in TestKit.storage.objects)
        post("p2", anna, path = "videos/p2.jpg")
        moderate(mod); see("пост p2"); click("Отклонить")
        rule.onNodeWithText("Причина").performTextReplacement("не по теме")
        // The card's button and the dialog's confirm share the word; the dialog's is the last.
        rule.onAllNodesWithText("Отклонить").onLast().performClick()
        // Rejection deletes the post and sends the author a message that carries the typed reason.
        until { Db.video("p2") == null && Db.systemMessages(anna.id).any { it.title == "Видео не одобрено" && "Причина: не по теме" in it.text } }
        // Removal of the media is polled on its own.
        rule.waitUntil(5000) { "media/videos/p2.jpg" !in TestKit.storage.objects }
        see("Новых видео нет")
    }

    @Test fun editingCaptionUpdatesHashtags() {
        val mod = TestKit.user("mod", Role.MODERATOR); val anna = TestKit.user("anna"); post("e1", anna, VideoStatus.APPROVED)
        moderate(mod, "Видео"); icon("Изменить описание")
        // Picks the editable field that holds the old caption rather than the card text showing
        // the same words.
        rule.onNode(hasSetTextAction() and hasText("пост e1")).performTextReplacement("Новое #Kotlin #kotlin #ui")
        click("Сохранить")
        // Hashtags are rebuilt from the new caption, lower-cased and without repeats, so "#Kotlin
        // #kotlin #ui" gives [kotlin, ui].
        until { Db.video("e1")?.let { it.caption == "Новое #Kotlin #kotlin #ui" && it.hashtags == listOf("kotlin", "ui") } == true }
        see("Новое #Kotlin")
    }

    @Test fun promotingToModeratorAndBack() {
        val admin = TestKit.user("boss", Role.ADMIN); val anna = TestKit.user("anna")
        // The "Люди" tab lists users, and anna's row must load before her role icon is tapped.
        moderate(admin, "Люди"); see("@anna")
        icon("Модератор")
        until { Db.profile(anna.id)?.role == Role.MODERATOR }
        // The reloaded row shows her badge; the same button now takes the role back.
        see("модератор"); icon("Модератор")
        until { Db.profile(anna.id)?.role == Role.USER }
        // Ends on the reloaded row: work left in flight stalls the next test's start.
        rule.waitUntil(5000) { !shown("модератор") }
    }

    @Test fun banningWithReasonAndUnbanning() {
        val mod = TestKit.user("mod", Role.MODERATOR); val anna = TestKit.user("anna")
        moderate(mod, "Люди"); icon("Забанить")
        rule.onNodeWithText("Причина").performTextReplacement("спам")
        click("Забанить")
        // The ban and its reason are stored together.
        until { Db.profile(anna.id)?.let { it.banned && it.banReason == "спам" } == true }
        see("заблокирован"); icon("Разбанить")
        // Unbanning also clears the reason back to empty.
        until { Db.profile(anna.id)?.let { !it.banned && it.banReason.isEmpty() } == true }
        rule.waitUntil(5000) { !shown("заблокирован") }
    }

    @Test fun deletingUserEverywhereRemovesPostsHandleAndProfile() {
        val mod = TestKit.user("mod", Role.MODERATOR); val anna = TestKit.user("anna")
        post("d1", anna, VideoStatus.APPROVED); post("d2", anna)
        moderate(mod, "Люди"); icon("Удалить пользователя")
        // A single action removes the profile and both of anna's posts, approved and pending, and
        // frees her handle.
        until { Db.profile(anna.id) == null && Db.video("d1") == null && Db.video("d2") == null && Db.isUsernameFree("anna") }
        rule.waitUntil(5000) { !shown("@anna") }
        // The moderator's own profile must survive.
        assertTrue(runBlocking { Db.profile(mod.id) } != null)
    }
}
