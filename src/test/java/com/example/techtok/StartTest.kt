package com.example.techtok

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity with the stand-ins; prints the first screen's texts, writes target/start.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartTest {
    /**
     * Empty rule: TestKit.launch starts the activity through ActivityScenario, and the rule only
     * queries it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        TestKit.reset() // the stand-ins, with the storage server on 127.0.0.1
        TestKit.launch(null).use { sc ->
            compose.waitUntil(5000) { texts().isNotEmpty() }
            println("Storage stand-in at ${TestKit.storage.baseUrl}. First screen:")
            texts().forEach { println("  $it") }
            sc.onActivity { a ->
                val v = a.window.decorView
                // With the w360dp-h740dp-xhdpi qualifier (scale 2) the screen is 720 by 1480
                // pixels; a view not yet laid out would give width 0, and createBitmap throws on
                // that.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/start.png")
        }
    }

    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
}
