/*
 * Before each test, setUp resets TestKit and creates anna as me. Tests then seed other users,
 * posts, eggs, follows or messages through Db, and start() launches as anna and waits for the
 * feed. The helpers share me and app: search replaces the text of the screen's only editable
 * field, and openProfile searches for a handle and opens that profile. post writes an approved
 * post whose id is "v" followed by its caption. Outcomes are read both from screen nodes and back
 * from Db.
 */
package com.example.techtok

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Profiles, search and the post viewer's actions, driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp")
class ProfileTest : ScreenTest() {
    /**
     * Set in setUp before every test, and start() launches as this user.
     */
    private lateinit var me: UserProfile
    /**
     * Assigned by start(), and a test may close it and relaunch as someone else.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun setUp() { TestKit.reset(); me = TestKit.user("anna") }

    private fun start() { app = TestKit.launch(me); see("Лента") }
    private fun search(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q)
    /**
     * The follower-count label appearing confirms that the profile screen opened.
     */
    private fun openProfile(handle: String) { search(handle); see("@$handle"); click("@$handle"); see("подписчиков") }
    /**
     * The id is "v" plus the caption, so the caption "Закат" gives "vЗакат".
     */
    private fun post(author: UserProfile, caption: String, tags: List<String> = emptyList(), type: MediaType = MediaType.PHOTO) =
        Video("v$caption", author.id, author.username, caption, tags, "https://x/m.jpg", "", type, VideoStatus.APPROVED, 0, 0, Date())
        .also { runBlocking { Db.createVideo(it) } }

    @Test fun searchFindsUsersPostsAndEggs() {
        TestKit.user("bobby"); val v = post(me, "Мой #котик", listOf("котик"))
        // Two eggs are added: one matching "тайна", and one matching "bobby" with its last flag
        // set. Searching "bobby" must then show that egg and no user row, while "bob" still finds
        // @bobby.
        runBlocking { Db.addEgg("тайна", "Нашёл пасхалку", "both", false); Db.addEgg("bobby", "Здесь пусто", "both", true) }
        start(); click("Поиск")
        search("bob"); see("@bobby")
        // Hashtag search is checked by the post's test tag rather than its text.
        search("#котик"); rule.waitUntil(5000) { rule.onAllNodes(hasTestTag("video_${v.id}")).fetchSemanticsNodes().isNotEmpty() }
        search("тайна"); see("Нашёл пасхалку")
        search("bobby"); see("Здесь пусто")
        rule.onNodeWithText("@bobby").assertDoesNotExist()
    }

    @Test fun followPublicCountsPrivateRequestsAndBlockHidesButtons() {
        val bob = TestKit.user("bobby"); val carl = TestKit.user("carl", fields = mapOf("isPrivate" to true))
        start(); click("Поиск"); openProfile("bobby")
        click("Подписаться"); see("Отписаться")
        // bobby's account is public, so following counts at once.
        assertEquals(1, runBlocking { Db.followerCount(bob.id) })
        rule.onNodeWithContentDescription("Назад").performClick()
        openProfile("carl"); see("Закрытый аккаунт")
        click("Подписаться"); see("Запрос отправлен")
        // carl's account is private, so a request is recorded instead and his follower count stays
        // 0.
        assertEquals(listOf(me.id), runBlocking { Db.requestIDs(carl.id) })
        assertEquals(0, runBlocking { Db.followerCount(carl.id) })
        click("Заблокировать"); see("Разблокировать")
        // Once carl is blocked, the follow, request and message buttons are all gone.
        listOf("Подписаться", "Запрос отправлен", "Написать").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        assertTrue(carl.id in BlockStore.blocked.value)
    }

    @Test fun hiddenFollowingShowsADashToOthersAndTheNumberToItsOwner() {
        val bob = TestKit.user("bobby", fields = mapOf("hideFollowing" to true))
        // Gives bobby one following, which hideFollowing hides from everyone but him.
        runBlocking { Db.follow(bob.id, me.id, true) }
        start(); click("Поиск"); openProfile("bobby"); see("—")
        // Tapping the hidden count must not open the following list.
        click("подписок"); rule.waitForIdle()
        rule.onNodeWithText("Подписки").assertDoesNotExist()
        // Relaunches as bobby so he sees his own count.
        app.close(); app = TestKit.launch(bob); see("Лента"); click("Профиль"); see("подписок")
        rule.onNodeWithText("1").assertExists()
    }

    @Test fun viewerActionsFillTheProfileTabsAndChat() {
        val bob = TestKit.user("bobby", fields = mapOf("openMessages" to true))
        val v = post(bob, "Закат")
        // This message is sent before the share, so bob's unread count ends at 2.
        runBlocking { Db.sendMessage(me, bob.id, null, "привет") }
        start(); rule.onNodeWithTag("video_${v.id}").performClick(); see("Закат")
        listOf("Нравится", "Репост").forEach { rule.onNodeWithContentDescription(it).performClick() }
        rule.onNodeWithContentDescription("Сохранить").performClick(); see("Сохранить в подборку")
        // Creates the collection "Любимое" and saves the post into it.
        rule.onNode(hasSetTextAction()).performTextReplacement("Любимое"); click("Создать"); see("Сохранено")
        rule.onNodeWithContentDescription("Отправить").performClick(); see("@bobby")
        // Several nodes read "@bobby", and the last of them is tapped to send.
        rule.onAllNodesWithText("@bobby").onLast().performClick(); see("Отправлено")
        // Closes the dialog by its text button, then the viewer by its icon.
        click("Закрыть"); rule.onNodeWithContentDescription("Закрыть").performClick()
        // Reopened from the feed's list, loaded before the like, the viewer still counts it.
        rule.onNodeWithTag("video_${v.id}").performClick(); see("Закат")
        rule.waitUntil(5000) { rule.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Закрыть").performClick()
        click("Профиль")
        // The post must appear in each of the three profile tabs.
        for (tab in listOf("Лайки", "Сохранённое", "Репосты")) {
            click(tab); rule.waitUntil(5000) { rule.onAllNodes(hasTestTag("video_${v.id}")).fetchSemanticsNodes().isNotEmpty() }
        }
        click("Сохранённое"); see("Любимое")
        assertEquals(1, runBlocking { Db.video(v.id)!!.likeCount })
        // bob has two unread messages: the earlier one and the shared post.
        assertEquals(2, runBlocking { Db.chat(chatId(me.id, bob.id))!!.unread(bob.id) })
    }

    @Test fun savedCollectionChipsScrollSidewaysAndFilter() {
        // A video post: its tile draws no image.
        val v = post(me, "Клип", type = MediaType.VIDEO)
        // Creates eight collections and saves the post only into the first, so "Подборка 8" stays
        // empty.
        runBlocking { Db.saveVideo(me.id, v.id, (1..8).map { Db.createCollection(me.id, "Подборка $it") }.first()) }
        start(); click("Профиль"); see("Сохранённое"); click("Сохранённое"); see("Подборка 1")
        // Swipes the chip row left from x 300 to x -500, and assertIsDisplayed then fails if the
        // eighth chip is still off screen.
        rule.onNodeWithText("Подборка 1").performTouchInput { swipeLeft(300f, -500f) }
        rule.onNodeWithText("Подборка 8").assertIsDisplayed().performClick()
        see("Здесь пока пусто")
    }
}
