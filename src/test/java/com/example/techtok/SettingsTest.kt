/*
 * Exercises the screens behind the profile's gear and bell icons: theme, private account, deleting
 * reposts, broadcasts and notices, follow requests, device sessions and watch history. Each test
 * resets TestKit, seeds data through Db or DeviceService and launches as the user. It navigates
 * with open() and scrollClick, then polls the stores with until for writes that land after a tap.
 * Final screen waits leave each test on a settled screen.
 */
package com.example.techtok

import android.content.SharedPreferences
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class SettingsTest : ScreenTest() {
    @Before fun setUp() = TestKit.reset()

    /**
     * Scrolls the node into view before clicking, for entries lower down the settings list.
     */
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * True once a node tagged video_<id> exists.
     */
    private fun tag(id: String) = rule.onAllNodes(hasTestTag("video_$id")).fetchSemanticsNodes().isNotEmpty()
    /**
     * Runs the suspend check under runBlocking on each poll, for up to 5000 ms.
     */
    private fun until(check: suspend () -> Boolean) = rule.waitUntil(5000) { runBlocking { check() } }

    /** From the tabs to the profile's gear or bell. */
    private fun open(icon: String) {
        rule.onNodeWithText("Профиль").performClick(); icon(icon)
    }

    private fun post(id: String, by: UserProfile) = runBlocking {
        Db.createVideo(Video(id, by.id, by.username, id, emptyList(), "", "", MediaType.PHOTO, VideoStatus.APPROVED, 0, 0, Date()))
    }

    @Test fun themeChangePersists() {
        TestKit.launch(TestKit.user("anna")); see("Сообщения")
        // Picks gradient mode, then the "Закат" preset, then dark mode, after which the preset row
        // must be gone.
        open("Настройки"); click("Градиент"); click("Закат"); click("Тёмная")
        rule.onNodeWithText("Закат").assertDoesNotExist()
        // AppSettings' own preferences (it keeps the first Application's across Robolectric tests).
        val sp = AppSettings::class.java.getDeclaredField("sp").apply { isAccessible = true }.get(AppSettings) as SharedPreferences
        assertEquals(listOf("dark", "FF512F", "DD2476"), listOf(AppSettings.themeMode, AppSettings.color1, AppSettings.color2))
        assertEquals(listOf("dark", "FF512F", "DD2476"), listOf("theme.mode", "theme.c1", "theme.c2").map { sp.getString(it, null) })
    }

    @Test fun privateFlagReachesProfileAndPosts() {
        val anna = TestKit.user("anna"); post("p1", anna)
        TestKit.launch(anna); see("Сообщения")
        open("Настройки"); scrollClick("Закрытый аккаунт")
        // The flag is also copied onto anna's existing post as authorPrivate.
        until { Db.profile(anna.id)!!.isPrivate && Db.video("p1")!!.authorPrivate }
        // The switch whose parent holds "Закрытый аккаунт" must end up on.
        rule.waitUntil(5000) { runCatching { rule.onNode(isToggleable() and hasParent(hasText("Закрытый аккаунт"))).assertIsOn() }.isSuccess }
    }

    @Test fun deleteAllRepostsEmptiesTheRepostsTab() {
        val anna = TestKit.user("anna"); val bob = TestKit.user("bob"); post("r1", bob)
        // anna reposts bob's post, passing an empty third argument.
        runBlocking { Db.repost(anna.id, "r1", "") }
        TestKit.launch(anna); see("Сообщения")
        rule.onNodeWithText("Профиль").performClick(); see("Репосты"); rule.onNodeWithText("Репосты").performClick()
        rule.waitUntil(5000) { tag("r1") }
        rule.onNodeWithContentDescription("Настройки").performClick()
        scrollClick("Удалить все мои репосты"); see("Репосты удалены")
        assertTrue(runBlocking { Db.reposts(anna.id) }.isEmpty())
        rule.onNodeWithContentDescription("Назад").performClick()
        // Back on the profile, the reposts tab reloads and the post must be gone.
        see("Репосты"); rule.onNodeWithText("Репосты").performClick(); rule.waitForIdle()
        rule.onNodeWithTag("video_r1").assertDoesNotExist()
    }

    @Test fun broadcastReachesOthersThenNoticesDeleteAndClear() {
        val mod = TestKit.user("mod", Role.MODERATOR); val anna = TestKit.user("anna"); post("v1", mod)
        val sc = TestKit.launch(mod); see("Сообщения")
        open("Настройки")
        rule.onNodeWithText("Заголовок").performScrollTo().performTextReplacement("Новости")
        rule.onNodeWithText("Текст").performScrollTo().performTextReplacement("Всем привет")
        scrollClick("Отправить всем")
        until { Db.systemMessages(anna.id).any { it.title == "Новости" && it.text == "Всем привет" } }
        // Ends the moderator's session before the test launches as anna.
        sc.close(); Firebase.auth.signOut()
        // A personal notice to anna linked to v1, added after the broadcast so that it is the
        // newer of the two.
        runBlocking { Db.notify(anna.id, mod.id, "Лично", "смотри", "v1") }
        TestKit.launch(anna); see("Сообщения")
        open("Уведомления"); see("Новости")
        // Opens the notice, then closes what it showed.
        click("Лично"); icon("Закрыть")
        // Newest first: the personal notice's delete comes first.
        rule.onAllNodesWithContentDescription("Удалить")[0].performClick()
        rule.waitUntil(5000) { !shown("Лично") }
        // Clearing removes the remaining broadcast as well.
        click("Очистить всё"); see("Уведомлений нет")
        assertTrue(runBlocking { Db.systemMessages(anna.id) }.isEmpty())
    }

    @Test fun acceptingFollowRequestMakesFollower() {
        val anna = TestKit.user("anna", fields = mapOf("isPrivate" to true)); val bob = TestKit.user("bob")
        // anna is private, so bob's follow arrives as a request in her notifications.
        runBlocking { Db.requestFollow(bob, anna.id) }
        TestKit.launch(anna); see("Сообщения")
        open("Уведомления"); see("@bob")
        click("Принять")
        // Accepting makes bob her only follower and removes the request.
        until { Db.followIDs(anna.id, false) == listOf(bob.id) && Db.requestIDs(anna.id).isEmpty() }
        rule.waitUntil(5000) { !shown("Принять") }
    }

    @Test fun endingAnotherDeviceRevokesItsSession() {
        val anna = TestKit.user("anna")
        // Registers a second device for anna, alongside the one the launch lists.
        runBlocking { DeviceService.register(anna.id, "other-phone") }
        TestKit.launch(anna); see("Сообщения")
        open("Настройки"); scrollClick("Устройства"); see("Это устройство")
        click("Завершить")
        until { DeviceService.list(anna.id).single { it.id == "other-phone" }.revoked }
        see("Сеанс завершён")
        // Only the other device is revoked, while this one stays active and anna stays signed in.
        assertEquals(false, runBlocking { DeviceService.list(anna.id) }.single { it.id == AppSettings.deviceId }.revoked)
        assertEquals(anna.id, Firebase.auth.currentUser?.uid)
    }

    @Test @Config(qualifiers = "h800dp") fun signingOutOtherDevicesSkipsOneAlreadyRemoved() {
        val anna = TestKit.user("anna")
        runBlocking { DeviceService.register(anna.id, "phone-a"); DeviceService.register(anna.id, "phone-b") }
        TestKit.launch(anna); see("Сообщения")
        open("Настройки"); scrollClick("Устройства"); see("Sign out other devices")
        // phone-b is removed after the device list is shown, so the bulk sign-out meets an entry
        // that is gone and must still revoke phone-a.
        runBlocking { DeviceService.remove(anna.id, "phone-b") }
        click("Sign out other devices")
        until { DeviceService.list(anna.id).single { it.id == "phone-a" }.revoked }
        see("Сеанс завершён")
    }

    @Test fun watchingFillsHistoryAndClearEmptiesIt() {
        val anna = TestKit.user("anna"); val bob = TestKit.user("bob"); post("h1", bob); post("h2", bob)
        TestKit.launch(anna)
        listOf("h1", "h2").forEach { id ->
            rule.waitUntil(5000) { tag(id) }
            rule.onNodeWithTag("video_$id").performClick()
            icon("Закрыть")
        }
        // Both views must reach history before settings are opened.
        until { Db.historyIDs(anna.id).size == 2 }
        open("Настройки"); scrollClick("История просмотров")
        rule.waitUntil(5000) { tag("h1") && tag("h2") }
        // Clearing must empty the list on screen and the stored history.
        rule.onNodeWithText("Очистить").performClick()
        see("История пуста")
        assertTrue(runBlocking { Db.historyIDs(anna.id) }.isEmpty())
    }
}
