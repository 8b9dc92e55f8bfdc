/*
 * Holds a token that the activation response may nest under data, under any of three names, each
 * optional.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceActivateDataDto(
    @Json(name = "token") val token: String? = null,
    @Json(name = "device_token") val deviceToken: String? = null,
    @Json(name = "access_token") val accessToken: String? = null,
)
