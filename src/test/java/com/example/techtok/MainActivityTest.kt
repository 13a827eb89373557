/*
 * Drives MainActivity end to end under Robolectric and Compose's test rule, covering sign-up with
 * handle checks, sign-in errors, saved-account switching, remote device revocation, feed filtering
 * and new-message alerts. Before each test, setUp resets TestKit and forgets every saved account.
 * Each test then seeds users, posts, blocks or devices through TestKit, Db, BlockStore or
 * DeviceService, and launches the activity with TestKit.launch. It waits on visible text through
 * the until and see helpers, then asserts on the screen and on the stores behind it. The compose
 * rule is created empty, so nothing is on screen until a test launches the activity itself.
 */
package com.example.techtok

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen: the whole sign-in form is visible
class MainActivityTest {
    /**
     * An empty rule hosts no activity of its own, so the ActivityScenario returned by
     * TestKit.launch supplies the screen the node queries read.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        TestKit.reset()
        // Saved accounts live in AppSettings and outlast a single test, so they are cleared here.
        // toList takes a snapshot so the loop does not walk a list that forgetAccount may change.
        AppSettings.accounts.toList().forEach { AppSettings.forgetAccount(it.email) }
    }

    /**
     * True when at least one node contains text as a substring, so a line such as a ban reason
     * matches without its full wording.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 5000 ms and runs waitForIdle before each check, so the condition sees the
     * latest frame. waitUntil throws on timeout, which fails the test.
     */
    private fun until(ok: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); ok() }
    private fun see(text: String) = until { shown(text) }
    /**
     * performTextReplacement replaces the whole field, so typing into a field again overwrites its
     * text rather than appending to it.
     */
    private fun type(field: String, value: String) = rule.onNodeWithText(field).performTextReplacement(value)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * A null user launches signed out, and the wait on the sign-in button marks the starting state
     * for the sign-in tests.
     */
    private fun signedOut(): Unit = TestKit.launch(null).let { see("Войти") }

    @Test fun registerChecksTheHandleThenOpensTheTabs() {
        signedOut()
        type("Почта", "new@test.io"); type("Пароль", TestKit.PASSWORD); type("Ник", "ab")
        // "ab" has two characters, below the 3–24 bound, so the first attempt must stop at the
        // length error.
        click("Зарегистрироваться"); see("Ник: 3–24 символа")
        type("Ник", "New_One"); click("Зарегистрироваться")
        see("Сообщения")
        Tab.entries.forEach { rule.onNodeWithText(it.title).assertExists() }
        // Queries the lower-cased form of the "New_One" just registered and expects it to be
        // taken.
        assertFalse(runBlocking { Db.isUsernameFree("new_one") })
        // Registering also saves the account, and single fails if none or several were saved.
        assertEquals("new@test.io", AppSettings.accounts.single().email)
    }

    @Test fun signInErrorsAreShownInWords() {
        // bob is stored with banned set and a banReason, so his correct password must still lead
        // to the ban message and not into the app.
        TestKit.user("anna"); TestKit.user("bob", fields = mapOf("banned" to true, "banReason" to "спам"))
        signedOut()
        click("Забыли пароль?"); see("Введи почту, на которую пришлём письмо")
        type("Почта", TestKit.email("anna")); type("Пароль", "wrong-pass"); click("Войти")
        see("Неверная почта или пароль")
        type("Почта", TestKit.email("bob")); type("Пароль", TestKit.PASSWORD); click("Войти")
        see("Причина: спам")
        rule.onNodeWithText("Аккаунт заблокирован").assertExists()
        // After the banned attempt, no Firebase user is left signed in.
        assertEquals(null, Firebase.auth.currentUser)
    }

    @Test fun savedAccountsSwitchAndForget() {
        TestKit.user("anna"); TestKit.user("bob")
        AppSettings.saveAccount(TestKit.email("anna"), TestKit.PASSWORD)
        AppSettings.saveAccount(TestKit.email("bob"), TestKit.PASSWORD)
        signedOut()
        // Newest first: bob's row, then anna's.
        rule.onAllNodesWithContentDescription("Забыть")[1].performClick()
        // Only anna's row, at index 1, was forgotten: it disappears from the screen and from
        // AppSettings, and bob's stays.
        rule.onNodeWithText(TestKit.email("anna")).assertDoesNotExist()
        assertEquals(listOf(TestKit.email("bob")), AppSettings.accounts.map { it.email })
        // Tapping a saved row signs in with its stored password, so the Firebase user must then be
        // bob.
        click(TestKit.email("bob")); see("Сообщения")
        assertEquals(TestKit.email("bob"), Firebase.auth.currentUser?.email)
    }

    @Test fun revokedDeviceSignsOutWithItsNote() {
        val anna = TestKit.user("anna")
        TestKit.launch(anna); see("Сообщения")
        // Waits until the launch has listed a device for anna, so the kick below targets an entry
        // that exists.
        until { runBlocking { DeviceService.list(anna.id) }.isNotEmpty() }
        // Revokes only this device's id; the running app must sign out and show the session-ended
        // note.
        runBlocking { DeviceService.kick(anna.id, listOf(AppSettings.deviceId)) }
        see("Сеанс на этом устройстве завершён")
        rule.onNodeWithText("Войти").assertExists()
    }

    @Test fun feedShowsApprovedPostsOfVisibleAuthors() {
        val anna = TestKit.user("anna"); val bob = TestKit.user("bob"); val carol = TestKit.user("carol")
        // Writes a Video straight through Db with only id, author and status varying. The id is
        // also the caption and the suffix of the "video_<id>" test tag.
        fun post(id: String, by: UserProfile, s: VideoStatus) = runBlocking {
            Db.createVideo(Video(id, by.id, by.username, id, emptyList(), "", "", MediaType.VIDEO, s, 0, 0, Date()))
        }
        // There are four posts, one for each rule: approved, pending, rejected, and approved but
        // by carol, whom anna blocks below.
        post("ok", bob, VideoStatus.APPROVED); post("wait", bob, VideoStatus.PENDING)
        post("no", bob, VideoStatus.REJECTED); post("blocked", carol, VideoStatus.APPROVED)
        runBlocking { BlockStore.set(anna.id, carol.id, true) }
        TestKit.launch(anna)
        // Waits for the approved post first, so the absence checks below run on a loaded feed
        // rather than an empty one.
        until { rule.onAllNodes(hasTestTag("video_ok")).fetchSemanticsNodes().isNotEmpty() }
        listOf("wait", "no", "blocked").forEach { rule.onNodeWithTag("video_$it").assertDoesNotExist() }
    }

    @Test fun newMessageNotifiesInBackgroundAndToastsInFront() {
        val anna = TestKit.user("anna", fields = mapOf("openMessages" to true)); val bob = TestKit.user("bob")
        val sc = TestKit.launch(anna); see("Сообщения")
        // Builds, creates and starts SyncService under Robolectric with flags 0 and start id 1. It
        // runs for the whole test and is destroyed at the end.
        val service = Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java))
        // Returns the notifications whose title is exactly t, for example "@bob" for bob's
        // messages.
        fun titled(t: String) = nm.allNotifications.filter { it.extras.getCharSequence(Notification.EXTRA_TITLE) == t }

        // The first message is sent with a null chat while anna is in the foreground, so it must
        // arrive as the toast "@bob: привет".
        runBlocking { Db.sendMessage(bob, anna.id, null, "привет") }
        until { ShadowToast.getTextOfLatestToast() == "@bob: привет" }
        // Gives a late notification time to post before the test asserts that none was made.
        Thread.sleep(300); rule.waitForIdle()
        assertTrue(titled("@bob").isEmpty())

        // Moving the scenario to CREATED stops the activity, and AppState.foreground must turn
        // false.
        sc.moveToState(Lifecycle.State.CREATED)
        assertFalse(AppState.foreground)
        // The second message passes the chat that now exists, looked up by chatId of the two
        // users.
        runBlocking { Db.sendMessage(bob, anna.id, Db.chat(chatId(anna.id, bob.id)), "ещё") }
        until { titled("@bob").isNotEmpty() }
        assertEquals("ещё", titled("@bob").single().extras.getCharSequence(Notification.EXTRA_TEXT))
        // The toast count stays at 1, which is the foreground toast from before.
        assertEquals(1, ShadowToast.shownToastCount()) // no toast while in the background
        service.destroy()
    }
}
