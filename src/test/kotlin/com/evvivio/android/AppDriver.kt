package com.evvivio.android

import android.app.Activity
import android.app.Application
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Drives the app the way a phone does: launcher intent, started activities, what the screen shows. */
object AppDriver {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper and its clock (frames, delays) for [ms] while background work (IO coroutines, the stub) goes on. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // State written outside composition reaches Compose when its apply notices are sent, as
            // the Compose test rule does while it waits.
            Snapshot.sendApplyNotifications()
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /**
     * Compose's main-thread dispatcher lives as long as the sandbox, so the next test gets it as
     * this one left it. A test that ends while it waits for its looper message or frame callback
     * leaves it marked as scheduled; Robolectric's reset drops the message and the callback, and
     * no screen of a later test would recompose again. Clearing the marks lets its next dispatch
     * post anew. [AppTestRunner] calls this before each test.
     */
    fun releaseComposeDispatcher() {
        val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }
        if (!(main.get(null) as Lazy<*>).isInitialized()) return
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val field = { name: String -> AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true } }
        synchronized(field("lock").get(dispatcher)) {
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
    }

    /** Creates and resumes the activity of [intent]'s component; the device has an ANDROID_ID, as a phone does. */
    fun open(intent: android.content.Intent): Activity {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
            .setup().get()
    }

    /** Opens the launcher activity, then each activity it starts, until none starts another. */
    fun launch(): Activity {
        var current = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (true) {
            settle()
            val next = shadowOf(app).nextStartedActivity ?: return current
            current = open(next)
        }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        fun find(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(activity.window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** The texts on the activity's Compose screen, in layout order. */
    fun screenTexts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Taps the [index]th clickable element that holds [text] or has it as its description (in itself or its children), then settles. */
    fun click(activity: Activity, text: String, index: Int = 0) {
        val hits = nodes(activity).filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (listOf(n) + n.children).any { c ->
                    c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                        text in c.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                }
        }
        check(hits.size > index) { "no clickable '$text' on ${screenTexts(activity)}" }
        // A disabled element takes no tap, as on a phone.
        if (hits[index].config.getOrNull(SemanticsProperties.Disabled) == null) hits[index].config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Settles until the screen shows [text], for up to 10 s; true once it does. */
    fun waitFor(activity: Activity, text: String): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (text !in screenTexts(activity)) {
            if (System.currentTimeMillis() > end) return false
            settle(200)
        }
        return true
    }

    /** Types [text] into the [index]th text field on the screen. */
    fun type(activity: Activity, index: Int, text: String) {
        nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }

    /** Taps the first checkbox or switch on the screen. */
    fun tick(activity: Activity) {
        nodes(activity).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }
}
