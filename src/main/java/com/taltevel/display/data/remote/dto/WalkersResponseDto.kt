/*
 * Holds a walkers response whose keys are all optional; resolved fills a missing date with an
 * empty string and a missing timezone with Europe/Rome.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonClass

/**
 * Risposta con campi opzionali; [resolved] applica i valori predefiniti.
 */
@JsonClass(generateAdapter = false)
data class WalkersResponseDto(
    val date: String? = null,
    val timezone: String? = null,
    val walkers: List<WalkerDto> = emptyList(),
) {
    fun resolved(): WalkersPayloadDto = WalkersPayloadDto(
        date = date ?: "",
        timezone = timezone ?: "Europe/Rome",
        walkers = walkers,
    )
}
