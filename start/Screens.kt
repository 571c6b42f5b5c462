/*
 * Test helpers that observe the UI as a person would. texts flattens every semantics root, dialogs
 * in other windows included, into strings, and the wait helpers poll until text or a condition
 * appears. screenshot draws every window root into one bitmap and saves it as PNG, and show chains
 * waiting, printing and capture.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** What a person sees: the visible text of every window, and a PNG of all windows drawn in software. */
object Screens {
    fun texts(rule: SemanticsNodeInteractionsProvider): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Field contents are bracketed and content descriptions parenthesised, so printed
            // output keeps text, field contents and icons apart.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    fun waitForText(rule: ComposeTestRule, text: String, timeoutMs: Long = 30_000) {
        // Matches substrings, so a prefix such as "Total:" is enough; waitUntil throws when the
        // timeout passes.
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Lets real and Robolectric time pass (players and timers run on them) until condition holds. */
    fun waitFor(rule: ComposeTestRule, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        // Each 20 ms round advances the compose test clock, the Robolectric main looper and real
        // time. This lets animations, posted tasks and network threads all progress, and check
        // throws IllegalStateException once the deadline passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition still not met after $timeoutMs ms" }
            rule.mainClock.advanceTimeBy(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    fun screenshot(activity: Activity, name: String): File {
        // Every attached root view is listed, so dialogs are drawn too, in list order over the
        // activity's window.
        val roots = WindowManagerGlobal.getInstance().let { wmg -> wmg.viewRootNames.map { wmg.getRootView(it) } }
        val decor = activity.window.decorView
        val out = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        for (root in roots) {
            val lp = root.layoutParams as WindowManager.LayoutParams
            // A dimming window darkens everything drawn before it; for example a dimAmount of 0.6
            // gives alpha 153.
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(android.graphics.Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            // Places each window by gravity, size and x/y offset inside the whole bitmap; for
            // example a centred 400-wide dialog on a 1080-wide bitmap starts at x 340.
            Gravity.apply(lp.gravity, root.width, root.height, Rect(0, 0, out.width, out.height), lp.x, lp.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        // The folder comes from the screenshot.dir system property, else target/screenshots under
        // the working directory; a file with the same name is overwritten.
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        return File(dir, "$name.png").also { file -> file.outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Waits for text, then prints the screen's text and writes its screenshot. */
    fun show(rule: ComposeTestRule, activity: Activity, name: String, waitFor: String) {
        waitForText(rule, waitFor)
        rule.waitForIdle()
        println("== $name ==")
        texts(rule).forEach { println("  $it") }
        println("  screenshot: ${screenshot(activity, name)}")
    }
}
