/*
 * Holds one playlist entry from JSON, with helpers that choose among alternative fields.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlaylistItemDto(
  @FlexibleId
  @Json(name = "id")
  val id: String,
  @Json(name = "type")
  val type: String,
  @Json(name = "url")
  val url: String? = null,
  @Json(name = "file_url")
  val fileUrl: String? = null,
  @Json(name = "media_url")
  val mediaUrl: String? = null,
  @Json(name = "sha256")
  val sha256: String? = null,
  @Json(name = "hash")
  val hash: String? = null,
  @Json(name = "checksum")
  val checksum: String? = null,
  @Json(name = "duration_seconds")
  val durationSeconds: Int? = null,
  @Json(name = "sort_order")
  val sortOrder: Int? = null,
  @Json(name = "order")
  val order: Int? = null
) {
  fun resolvedId(): String = id

  /**
   * Tries sha256, then checksum, then hash, skipping null or blank values and trimming the first
   * usable one. For example, sha256 "  " and checksum " ab " give "ab".
   */
  fun expectedChecksum(): String? =
    listOf(sha256, checksum, hash).firstNotNullOfOrNull { value ->
      value?.takeIf { it.isNotBlank() }?.trim()
    }

  fun resolvedSha256(): String =
    requireNotNull(expectedChecksum()) {
      "Checksum mancante per item $id"
    }

  /**
   * Falls back from sort_order to order, then to 0.
   */
  fun resolvedSortOrder(): Int = sortOrder ?: order ?: 0

  /**
   * Takes the first non-null of url, file_url and media_url; blank strings count as present.
   */
  fun resolvedUrl(): String =
    requireNotNull(url ?: fileUrl ?: mediaUrl) {
      "URL mancante per item $id"
    }
}
