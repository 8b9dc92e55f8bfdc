/*
 * Carries a parsed playlist response with optional fields and converts it into a payload.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PlaylistResponseDto(
    val walkerId: String? = null,
    val date: String? = null,
    val syncVersion: String? = null,
    val items: List<PlaylistItemDto> = emptyList()
) {
    /**
     * A missing walker id or sync version becomes an empty string, while date stays null.
     */
    fun resolved(): PlaylistPayloadDto = PlaylistPayloadDto(
        walkerId = walkerId.orEmpty(),
        date = date,
        syncVersion = syncVersion.orEmpty(),
        items = items
    )
}
