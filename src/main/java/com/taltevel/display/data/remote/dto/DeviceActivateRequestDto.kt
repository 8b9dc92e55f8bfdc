/*
 * Body sent to activate a device: its uid, the activation code and a device name, all required.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceActivateRequestDto(
    @Json(name = "device_uid") val deviceUid: String,
    @Json(name = "activation_code") val activationCode: String,
    @Json(name = "device_name") val deviceName: String,
)
