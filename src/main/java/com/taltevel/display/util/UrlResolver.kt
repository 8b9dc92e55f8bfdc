package com.taltevel.display.util

object UrlResolver {

    /**
     * The server may send media URLs either absolute or relative to the API base URL.
     */
    fun resolve(baseUrl: String, url: String): String {
        if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
            return url
        }
        return "${baseUrl.trimEnd('/')}/${url.trimStart('/')}"
    }
}
