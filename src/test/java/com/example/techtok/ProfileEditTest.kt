/*
 * Edits the name, bio and avatar through the profile dialog, then checks both the stored profile
 * and the uploaded file. The avatar pick is answered with a temporary PNG as the result of the
 * activity the dialog starts. The test then holds the compose clock until the upload appears in
 * TestKit storage, lets it run again, and saves once the button is enabled.
 */
package com.example.techtok

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The edit dialog, in a JVM of its own: its upload leaves the composition unusable for a next test. */
@RunWith(AndroidJUnit4::class)
class ProfileEditTest : ScreenTest() {

    @Test fun editDialogSavesNameBioAndAvatar() {
        val f = File.createTempFile("avatar", ".png").apply {
            // An 8×8 PNG gives the upload a real, decodable image.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        TestKit.reset(); val me = TestKit.user("anna")
        val app = TestKit.launch(me); see("Лента"); click("Профиль"); click("Редактировать профиль")
        rule.onNodeWithText("Имя").performTextReplacement("Анна К")
        rule.onNodeWithText("О себе").performTextReplacement("Люблю закаты")
        click("Изменить")
        // The upload resumes off the main thread under the test's dispatcher: hold frames until it is stored.
        rule.mainClock.autoAdvance = false
        app.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        // Waits up to 50 × 100 ms, about 5 s, for an object under media/avatars/, and then a
        // further 300 ms.
        repeat(50) { if (TestKit.storage.objects.keys.none { it.startsWith("media/avatars/") }) Thread.sleep(100) }
        Thread.sleep(300)
        rule.mainClock.autoAdvance = true
        // assertIsEnabled throws while the save button is disabled, and runCatching turns that
        // into another poll.
        rule.waitUntil(5000) { runCatching { rule.onNodeWithText("Сохранить").assertIsEnabled() }.isSuccess }
        click("Сохранить"); see("Люблю закаты")
        val p = runBlocking { Db.profile(me.id)!! }
        assertEquals(listOf("Анна К", "Люблю закаты"), listOf(p.displayName, p.bio))
        // The avatar path takes the form "avatars/<uid>/…", and its storage key adds the "media/"
        // prefix.
        assertTrue(p.avatarPath!!.startsWith("avatars/${me.id}/") && "media/${p.avatarPath}" in TestKit.storage.objects)
    }
}
