/*
 * Reads a playlist response whose fields may sit at the top level or inside a "data" value, which
 * can be either a bare item list or a full payload object. Top-level values win, and "data" only
 * fills what is still missing.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class PlaylistResponseDtoAdapter {

    /**
     * Moshi supplies the item-list and payload adapters as extra parameters, so nested values are
     * decoded by the registered adapters.
     */
    @FromJson
    fun fromJson(
        reader: JsonReader,
        itemListAdapter: JsonAdapter<List<PlaylistItemDto>>,
        payloadAdapter: JsonAdapter<PlaylistPayloadDto>
    ): PlaylistResponseDto {
        var walkerId: String? = null
        var date: String? = null
        var syncVersion: String? = null
        var items: List<PlaylistItemDto>? = null
        // Values from "data" are kept apart from the top-level ones so that precedence can be
        // applied once the whole object has been read.
        var dataItems: List<PlaylistItemDto>? = null
        var dataPayload: PlaylistPayloadDto? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "walker_id" -> walkerId = reader.readFlexibleId()
                "date" -> date = reader.nextStringOrNull()
                "sync_version" -> syncVersion = reader.nextStringOrNull()
                "items" -> items = itemListAdapter.fromJson(reader)
                // "data" may hold either a bare item list or a whole payload object
                "data" -> when (reader.peek()) {
                    JsonReader.Token.BEGIN_ARRAY -> dataItems = itemListAdapter.fromJson(reader)
                    JsonReader.Token.BEGIN_OBJECT -> dataPayload = payloadAdapter.fromJson(reader)
                    else -> reader.skipValue()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        val payload = dataPayload
        // Each field takes the top-level value first and then the payload's. For example, if
        // "items" is absent and "data" is [a, b], items becomes [a, b]; if neither is present,
        // items is empty.
        return PlaylistResponseDto(
            walkerId = walkerId ?: payload?.walkerId,
            date = date ?: payload?.date,
            syncVersion = syncVersion ?: payload?.syncVersion,
            items = items ?: dataItems ?: payload?.items ?: emptyList()
        )
    }

    /**
     * Accepts the id as either a JSON number or a string, so the number 42 becomes "42".
     */
    private fun JsonReader.readFlexibleId(): String =
        when (peek()) {
            JsonReader.Token.NUMBER -> nextLong().toString()
            else -> nextString()
        }
}

/** An explicit JSON null reads as null, as a missing key does. Shared by the response adapters. */
internal fun JsonReader.nextStringOrNull(): String? =
    if (peek() == JsonReader.Token.NULL) nextNull() else nextString()
