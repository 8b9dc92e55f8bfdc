package com.taltevel.display

import android.app.Dialog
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
import com.taltevel.display.stubs.AndroidKeyStoreStub
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the real app under Robolectric against a MockWebServer that the tests script path by path;
 * the app reaches it through the api.base.url setting, as the host's start reaches the stub.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    val app: TalteVelDisplayApp get() = RuntimeEnvironment.getApplication() as TalteVelDisplayApp

    @Before
    fun resetBackend() {
        routes.clear()
        synchronized(requests) { requests.clear() }
        setOnline(true)
    }

    /** Robolectric's network has no internet capability until the host gives it one. */
    fun setOnline(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setDefaultNetworkActive(true)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(manager).setDefaultNetworkActive(online)
    }

    /** Answers for each path; a path with no answer gets 404. */
    fun serve(path: String, answer: (RecordedRequest) -> MockResponse) {
        routes[path] = answer
    }

    fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    fun requestsTo(path: String): Int = synchronized(requests) { requests.count { it == path } }

    fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets the main looper, the fake clock and the app's IO threads run until [done] holds. */
    fun waitUntil(what: String, seen: () -> Any? = { null }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what; seen: ${seen()}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Every merged semantics node on the activity and on the topmost dialog. */
    fun MainActivity.nodes(): List<SemanticsNode> {
        val windows = listOfNotNull(window.decorView, ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView)
        return windows.flatMap(::composeRoots).flatMap { collect(it.semanticsOwner.rootSemanticsNode) }
    }

    fun MainActivity.texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun MainActivity.waitForText(text: String) = waitUntil("\"$text\" on screen", { texts() }) { texts().any { text in it } }

    fun MainActivity.click(text: String) = node(text) { it.config.getOrNull(SemanticsActions.OnClick) }.action!!.invoke()

    fun MainActivity.longClick(text: String) = node(text) { it.config.getOrNull(SemanticsActions.OnLongClick) }.action!!.invoke()

    fun MainActivity.type(label: String, value: String) =
        node(label) { it.config.getOrNull(SemanticsActions.SetText) }.action!!.invoke(AnnotatedString(value))

    private fun <T> MainActivity.node(text: String, action: (SemanticsNode) -> T?): T =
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

    companion object {
        private val routes = HashMap<String, (RecordedRequest) -> MockResponse>()
        private val requests = mutableListOf<String>()
        private var server: MockWebServer? = null

        @JvmStatic
        @BeforeClass
        fun startHost() {
            AndroidKeyStoreStub.install()
            routes.clear()
            requests.clear()
            server = MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        val path = request.requestUrl!!.encodedPath
                        synchronized(requests) { requests += path }
                        return routes[path]?.invoke(request) ?: MockResponse().setResponseCode(404)
                    }
                }
                start()
                System.setProperty("api.base.url", url("/").toString().trimEnd('/'))
            }
        }

        @JvmStatic
        @AfterClass
        fun stopHost() {
            server?.shutdown()
        }
    }
}
