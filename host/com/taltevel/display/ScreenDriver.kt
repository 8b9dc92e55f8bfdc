package com.taltevel.display

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/*
 * What a person does on the device, done on the Robolectric host through Compose's semantics tree:
 * read the texts on screen, click, long press and type. Shared by HostStart and the tests.
 */

/** Robolectric's network has no internet capability until the host gives it one. */
fun Context.setNetworkOnline(online: Boolean) {
    val manager = getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setDefaultNetworkActive(true)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    shadowOf(manager).setDefaultNetworkActive(online)
}

/** Lets the main looper, its clock and the app's IO threads run until [done] holds. */
fun waitUntil(what: String, seen: () -> Any? = { null }, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what; seen: ${seen()}")
        runFor(Duration.ofMillis(20))
    }
}

/** Runs the main looper for [duration] of its clock, giving the app's IO threads real time as well. */
fun runFor(duration: Duration) {
    val steps = duration.toMillis() / 20
    for (step in 0 until maxOf(steps, 1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** Every merged semantics node on the activity and on the topmost showing dialog. */
fun Activity.nodes(): List<SemanticsNode> {
    val windows = listOfNotNull(window.decorView, ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView)
    return windows.flatMap(::composeRoots).flatMap { collect(it.semanticsOwner.rootSemanticsNode) }
}

fun Activity.texts(): List<String> =
    nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

fun Activity.waitForText(text: String) = waitUntil("\"$text\" on screen", { texts() }) { texts().any { text in it } }

fun Activity.click(text: String) = node(text) { it.config.getOrNull(SemanticsActions.OnClick) }.action!!.invoke()

fun Activity.longClick(text: String) = node(text) { it.config.getOrNull(SemanticsActions.OnLongClick) }.action!!.invoke()

fun Activity.type(label: String, value: String) =
    node(label) { it.config.getOrNull(SemanticsActions.SetText) }.action!!.invoke(AnnotatedString(value))

private fun <T> Activity.node(text: String, action: (SemanticsNode) -> T?): T =
    nodes().firstNotNullOfOrNull { node ->
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty()
        if (texts.any { text in it.text }) action(node) else null
    } ?: throw AssertionError("No node with \"$text\" and that action in ${texts()}")

private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

private fun collect(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::collect)
