package com.example.techtok

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScratchUploadTest {
    @get:Rule val rule = createEmptyComposeRule()
    private fun png(name: String): Uri {
        val f = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
        f.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }
    private fun screen(vararg uris: Uri) {
        TestKit.reset(); val me = TestKit.user("anna"); val sc = TestKit.launch(me)
        rule.waitUntil(10000) { rule.onAllNodesWithText("Загрузка").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Загрузка").performClick()
        rule.onNodeWithText("Фото").performClick()
        sc.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            val data = Intent().apply { data = uris[0]; if (uris.size > 1) clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
            a.activityResultRegistry.dispatchResult(req.requestCode, Activity.RESULT_OK, data)
        }
        val t0 = System.currentTimeMillis()
        Thread { Thread.sleep(15000); if (System.currentTimeMillis() - t0 < 20000) Thread.getAllStackTraces().forEach { (t, st) -> if (t.name.contains("main", true) || t.name.contains("Test worker") || st.any { it.className.contains("compose") }) { println("THREAD ${t.name}"); st.take(40).forEach { println("   $it") } } } }.apply { isDaemon = true }.start()
        rule.waitForIdle()
    }
    @Test fun decode() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val bytes = File(png("a.png").path!!).readBytes()
        val u = Uri.parse("content://picker/a.png")
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(u) { bytes.inputStream() }
        println("DEC type " + ctx.contentResolver.getType(u))
        println("DEC cr " + runCatching { android.graphics.ImageDecoder.decodeBitmap(android.graphics.ImageDecoder.createSource(ctx.contentResolver, u)) { d, _, _ -> d.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE }.width }.let { it.exceptionOrNull()?.stackTraceToString()?.take(2000) ?: it.getOrNull() })
        println("DEC again " + runCatching { ctx.contentResolver.openInputStream(u)!!.readBytes().size })
    }
}
