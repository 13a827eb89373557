package com.example.techtok

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The upload tab: photos with a text, a video with a sound, one's own sound, nothing picked. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadTest {
    /**
     * Empty rule: TestKit.launch starts the activity, so the rule only finds nodes and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var sc: ActivityScenario<MainActivity>
    private lateinit var me: UserProfile

    private fun open() {
        // reset() comes before user(), since it forgets all accounts and documents; launch then
        // signs anna in.
        TestKit.reset(); me = TestKit.user("anna"); sc = TestKit.launch(me)
        waitText("Загрузка"); rule.onNodeWithText("Загрузка").performClick(); waitText("Опубликовать")
    }

    @After fun close() = sc.close()

    private fun waitText(t: String) = rule.waitUntil(10000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText needs exactly one match, so t must be unique on screen; scrolling first
     * reaches buttons below the fold, and waitForIdle lets the click's recomposition finish.
     */
    private fun click(t: String) { rule.onNodeWithText(t, substring = true).performScrollTo().performClick(); rule.waitForIdle() }

    /** Answers the picker the last button opened with [uris]. */
    private fun answer(vararg uris: Uri) = sc.onActivity { a ->
        val req = shadowOf(a).nextStartedActivityForResult
        val data = Intent().apply {
            data = uris[0]
            // Several files go in clipData as well: for a.png and b.png, data is a.png and the
            // clip holds a.png then b.png.
            if (uris.size > 1) clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        a.activityResultRegistry.dispatchResult(req.requestCode, Activity.RESULT_OK, data)
    }

    /** A picked file as the system picker hands it: a content Uri the resolver reads. */
    private fun file(name: String, bytes: ByteArray, beforeRead: () -> Unit = {}) = Uri.parse("content://picker/$name").also {
        // Each open calls beforeRead and then gives a fresh stream, so the app can read the file
        // again; a blocking beforeRead delays the read.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(it) { beforeRead(); bytes.inputStream() }
    }

    private fun pngBytes() = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun png(name: String) = file(name, pngBytes())

    private fun publish() { click("Опубликовать"); waitText("Отправлено на проверку") }

    private fun posts() = runBlocking { Db.videosBy(me.id, false) }

    @Test @Config(qualifiers = "w360dp-h640dp") fun twoPhotosWithTextPublishAsOnePendingPost() {
        open()
        click("Фото"); answer(png("a.png"), png("b.png"))
        click("Добавить текст")
        // The first photo, with the text, moves behind the second.
        click("Переместить фото назад")
        // Matching the set-text action picks the editable caption field by its label.
        rule.onNode(hasSetTextAction() and hasText("Подпись")).performTextInput("Закат #Море")
        publish()
        val v = posts().single()
        assertEquals(listOf(MediaType.PHOTO, VideoStatus.PENDING, me.id), listOf(v.mediaType, v.status, v.authorId))
        // The tag comes back lowercased without its '#': #Море gives море.
        assertEquals(listOf("море"), v.hashtags)
        assertEquals(2, v.photoPaths.size)
        // Published in the edited order, the photo with the text last: jpgs holds it first.
        val jpgs = v.photoPaths.map { TestKit.storage.objects.getValue("media/$it") }.reversed()
        assertTrue(jpgs.all { it.contentType == "image/jpeg" })
        val out = BitmapFactory.decodeByteArray(jpgs[0].bytes, 0, jpgs[0].bytes.size)
        // Distance from pure blue: blue gives 0, white gives 255 + 255 + 0 = 510.
        fun off(x: Int, y: Int) = out.getPixel(x, y).let { Color.red(it) + Color.green(it) + abs(Color.blue(it) - 255) }
        // The corner keeps the source's blue; the centre line, where the text is, does not.
        assertTrue(off(5, 5) < 30)
        // y 150 is the middle row of the 300-pixel height; one pixel far from blue across x
        // 120..280 is enough.
        assertTrue((120..280).any { off(it, 150) > 200 })
        // The other photo has no text: its centre line stays blue.
        val second = BitmapFactory.decodeByteArray(jpgs[1].bytes, 0, jpgs[1].bytes.size)
        assertTrue((120..280).all { abs(Color.blue(second.getPixel(it, 150)) - 255) < 30 })
        assertEquals("", AppSettings.getDraftCaption())
    }

    @Test @Config(qualifiers = "w360dp-h640dp") fun textFollowsTheFingerAfterThePhotoResizesTheFrame() {
        open()
        // The photo loads only when the gate opens: the frame stays 3:4 for the first drag, then turns 4:3.
        val gate = CountDownLatch(1)
        // The resolver read waits on the latch for up to 10 s, so the photo stays unloaded while
        // the text is added and first dragged.
        click("Фото"); answer(file("slow.png", pngBytes()) { gate.await(10, TimeUnit.SECONDS) }); click("Добавить текст")
        val overlay = rule.onNode(hasText("Текст") and !hasSetTextAction())
        fun bounds() = overlay.getBoundsInRoot()
        fun middle() = bounds().let { (it.left + it.right).value / 2 }
        fun drag(): Float {
            val x0 = middle()
            overlay.performTouchInput { swipeRight(centerX, centerX + 50f) }; rule.waitForIdle()
            return middle() - x0
        }
        fun width() = bounds().let { it.right - it.left }
        val first = drag(); val w = width()
        gate.countDown()
        // A changed width shows the frame has resized around the loaded photo.
        rule.waitUntil(10000) { width() != w }
        // The same 50-pixel swipe must move the text as far after the resize as before, within 1.
        assertEquals(first, drag(), 1f)
    }

    @Test fun videoWithPickedSoundBumpsItsUseCount() {
        open()
        // Seeds sound s1 titled Бит before the picker opens; the end of the test expects its use
        // count to be 1.
        runBlocking { Db.createSound(Sound("s1", "Бит", "x", "bob", "u", "p", 0, false, Date())) }
        click("Видео"); answer(file("clip.mp4", ByteArray(64) { it.toByte() }))
        click("Звук"); waitText("Бит"); click("Бит")
        publish()
        val v = posts().single()
        assertEquals(listOf(MediaType.VIDEO, "s1", "Бит"), listOf(v.mediaType, v.soundId, v.soundTitle))
        // The video's bytes are stored under media/ plus its mediaPath.
        assertTrue(TestKit.storage.objects.containsKey("media/${v.mediaPath}"))
        assertEquals(1, runBlocking { Db.sound("s1") }!!.useCount)
    }

    @Test fun uploadedSoundAppearsInThePicker() {
        open()
        click("Звук")
        rule.onNode(hasSetTextAction() and hasText("Название звука")).performTextInput("Мой бит")
        click("Загрузить звук"); answer(file("beat.mp3", ByteArray(32)))
        // The new sound is listed as its title followed by · 0.
        waitText("Мой бит · 0")
    }

    @Test fun publishingNothingShowsItsMessage() {
        open()
        click("Опубликовать")
        waitText("Выбери фото или видео")
        assertTrue(posts().isEmpty())
    }
}
