package com.taltevel.display.data.remote.dto

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

/**
 * Gli ID possono arrivare come stringa oppure numero:
 * li normalizziamo sempre in una singola stringa.
 */
class FlexibleIdAdapter {
  @FlexibleId
  @FromJson
  fun fromJson(reader: JsonReader): String = when (reader.peek()) {
    // A JSON null or any other token falls through to the exception below.
    JsonReader.Token.STRING -> reader.nextString()
    // A fractional or out-of-range number fails in nextLong instead of being truncated. For
    // example, 42 becomes "42".
    JsonReader.Token.NUMBER -> reader.nextLong().toString()
    else -> throw IllegalArgumentException("ID deve essere stringa o numero")
  }

  /**
   * The value is always written back as a string, so a numeric id does not round-trip as a number.
   */
  @ToJson
  fun toJson(
    @FlexibleId value: String
  ): String = value
}
