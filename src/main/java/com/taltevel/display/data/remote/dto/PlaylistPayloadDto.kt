package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Playlist payload; maps snake_case backend fields to Kotlin properties.
 * [walkerId] is read through the [FlexibleId] qualifier.
 */
@JsonClass(generateAdapter = true)
data class PlaylistPayloadDto(
  @FlexibleId @Json(name = "walker_id")
  val walkerId: String,
  @Json(name = "date")
  val date: String? = null,
  @Json(name = "sync_version")
  val syncVersion: String,
  @Json(name = "items")
  val items: List<PlaylistItemDto> = emptyList(),
)
