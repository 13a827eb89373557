package com.example.techtok

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import io.supabase.stub.StorageServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Rule

/** Shared test set-up: fresh stand-ins, users made through the app's own calls, MainActivity launched. */
object TestKit {
    const val PASSWORD = "password1"

    /** The storage stub on 127.0.0.1, with Supa pointed at it. */
    val storage: StorageServer by lazy {
        StorageServer.start().also { System.setProperty("techtok.supabase.url", it.baseUrl) }
    }

    private var last: ActivityScenario<MainActivity>? = null

    fun reset() {
        // A previous test's activity left running keeps its compositions registered.
        last?.let { runCatching { it.close() } }
        storage
        Firebase.resetForTests()
        BlockStore.reset()
    }

    fun email(handle: String) = "$handle@test.io"

    /** A registered user with a profile, its role and extra fields; nobody is signed in afterwards. */
    fun user(handle: String, role: Role = Role.USER, fields: Map<String, Any> = emptyMap()): UserProfile = runBlocking {
        val u = Firebase.auth.createUserWithEmailAndPassword(email(handle), PASSWORD).await().user!!
        Db.createProfile(u.uid, handle)
        Db.updateProfile(u.uid, fields + ("role" to role.raw))
        Firebase.auth.signOut()
        Db.profile(u.uid)!!
    }

    /** Signs [u] in (nobody when null) and launches MainActivity. */
    fun launch(u: UserProfile?): ActivityScenario<MainActivity> {
        if (u != null) runBlocking { Firebase.auth.signInWithEmailAndPassword(email(u.username), PASSWORD).await() }
        return ActivityScenario.launch(MainActivity::class.java).also { last = it }
    }
}

/** The compose rule and the text and icon steps that the screen tests share. */
abstract class ScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    protected fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    protected fun see(text: String) = rule.waitUntil(5000) { shown(text) }
    protected fun click(text: String) = rule.onNodeWithText(text).performClick()
    protected fun icon(desc: String) {
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(desc).performClick()
    }
}
