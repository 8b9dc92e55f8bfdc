/*
 * Starts one MockWebServer per test class, points the app at it through the api.base.url property,
 * and routes each request by its path to an answer the test has registered. Every served path is
 * also logged. Routes and the log live in the companion and are cleared both when the class starts
 * and before each test, which also sets the network online. Subclasses register answers with serve
 * and json, count hits with requestsTo and launch MainActivity with startActivity.
 */
package com.taltevel.display

import com.taltevel.display.stubs.AndroidKeyStoreStub
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs the real app under Robolectric against a MockWebServer that the tests script path by path;
 * the app reaches it through the api.base.url setting, as the host's start reaches the stub.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    /**
     * The cast throws if Robolectric's application is not a TalteVelDisplayApp.
     */
    val app: TalteVelDisplayApp get() = RuntimeEnvironment.getApplication() as TalteVelDisplayApp

    @Before
    fun resetBackend() {
        routes.clear()
        // The dispatcher appends to this list from the server's own thread, so every read and
        // clear takes its lock.
        synchronized(requests) { requests.clear() }
        setOnline(true)
    }

    fun setOnline(online: Boolean) = app.setNetworkOnline(online)

    /** Answers for each path; a path with no answer gets 404. */
    fun serve(path: String, answer: (RecordedRequest) -> MockResponse) {
        // Serving a path again replaces its earlier answer, which is how a test changes the
        // server's reply partway through.
        routes[path] = answer
    }

    fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Counts exact path matches; for example, two downloads of /media/a.png give 2.
     */
    fun requestsTo(path: String): Int = synchronized(requests) { requests.count { it == path } }

    fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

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
                        // encodedPath carries no query string, so "/media/a.png?x=1" is logged and
                        // routed as "/media/a.png".
                        val path = request.requestUrl!!.encodedPath
                        synchronized(requests) { requests += path }
                        // The answer runs on the server's thread, so an answer that blocks keeps
                        // the app's request open until it returns.
                        return routes[path]?.invoke(request) ?: MockResponse().setResponseCode(404)
                    }
                }
                start()
                // url("/") ends in a slash, which is trimmed to match BuildConfig's
                // no-trailing-slash form; the property is set before any test starts the app.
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
