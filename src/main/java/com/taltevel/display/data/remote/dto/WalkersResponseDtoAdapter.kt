/*
 * Moshi adapter that reads a walkers response whose walker list may sit under "walkers", as an
 * array under "data", or inside an object under "data". fromJson keeps each candidate in a local
 * while it scans the keys, then picks among them by precedence after endObject. parseMeta passes
 * the string fields of "meta" back into the date and timezone locals through a callback.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class WalkersResponseDtoAdapter {
    @FromJson
    fun fromJson(
        reader: JsonReader,
        walkerListAdapter: JsonAdapter<List<WalkerDto>>,
        payloadAdapter: JsonAdapter<WalkersPayloadDto>,
    ): WalkersResponseDto {
        var timezone: String? = null
        var date: String? = null
        var walkers: List<WalkerDto>? = null
        var dataWalkers: List<WalkerDto>? = null
        var dataPayload: WalkersPayloadDto? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "timezone" -> timezone = reader.nextStringOrNull()
                "date" -> date = reader.nextStringOrNull()
                "walkers" -> walkers = walkerListAdapter.fromJson(reader)
                "data" -> when (reader.peek()) {
                    JsonReader.Token.BEGIN_ARRAY -> dataWalkers = walkerListAdapter.fromJson(reader)
                    JsonReader.Token.BEGIN_OBJECT -> dataPayload = payloadAdapter.fromJson(reader)
                    else -> reader.skipValue()
                }
                // Meta values only fill in date and timezone when they are still blank
                "meta" -> parseMeta(reader) { key, value ->
                    if (key == "date" && date.isNullOrBlank()) date = value
                    if (key == "timezone" && timezone.isNullOrBlank()) timezone = value
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Top-level walkers win, then a data array, then the payload's walkers; with none present
        // the result is an empty list, not null.
        val resolvedWalkers = walkers ?: dataWalkers ?: dataPayload?.walkers ?: emptyList()
        // A date that is blank at every level resolves to null.
        val resolvedDate = date.takeIf { !it.isNullOrBlank() } ?: dataPayload?.date?.takeIf { it.isNotBlank() }
        // Unlike date, the payload timezone is used even when it is blank.
        val resolvedTimezone = timezone.takeIf { !it.isNullOrBlank() } ?: dataPayload?.timezone
        return WalkersResponseDto(
            timezone = resolvedTimezone,
            date = resolvedDate,
            walkers = resolvedWalkers,
        )
    }

    private fun parseMeta(reader: JsonReader, onField: (String, String) -> Unit) {
        // A "meta" value that is not an object is skipped whole, which keeps the outer loop
        // aligned.
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
            reader.skipValue()
            return
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Only string values reach the callback; numbers, nulls and nested values are skipped.
            if (reader.peek() == JsonReader.Token.STRING) {
                onField(name, reader.nextString())
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
    }
}
