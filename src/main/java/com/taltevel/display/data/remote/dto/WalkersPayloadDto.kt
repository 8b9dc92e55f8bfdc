package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Elenco dei passeggiatori per una data, con il relativo fuso orario.
 */
@JsonClass(generateAdapter = true)
data class WalkersPayloadDto(
    @Json(name = "date") val date: String,
    @Json(name = "timezone") val timezone: String = "Europe/Rome",
    @Json(name = "walkers") val walkers: List<WalkerDto> = emptyList(),
)
