package com.taltevel.display

/**
 * The build settings that Android's build would generate; this Maven build keeps them here.
 */
object BuildConfig {
    const val DEBUG = false

    /**
     * The display back end, without a trailing slash. The system property `api.base.url` points the
     * app at another server (the host's start and the tests use one on this machine) without a code
     * edit; it is read when the app builds its clients.
     */
    val API_BASE_URL: String
        get() = System.getProperty("api.base.url") ?: "https://display-api.example"
}
