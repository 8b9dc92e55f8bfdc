package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceActivateResponseDto(
    @Json(name = "token") val token: String? = null,
    @Json(name = "device_token") val deviceToken: String? = null,
    @Json(name = "access_token") val accessToken: String? = null,
    @Json(name = "data") val data: DeviceActivateDataDto? = null,
) {
    /**
     * Top-level names are tried before the nested data. If none is set, the call throws.
     */
    fun resolvedToken(): String =
        token ?: deviceToken ?: accessToken ?: data?.token ?: data?.deviceToken ?: data?.accessToken
            ?: throw IllegalStateException("Token mancante nella risposta di attivazione")
}
