/*
 * Converts WalkersPayloadDto to and from JSON. Reading requires date and rejects an explicit null
 * for any of the three keys. Timezone and walkers may be missing, and a bitmask records whether
 * they were read so that the matching constructor can fill their defaults. Unknown keys are
 * skipped, and writing emits all three keys in order.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WalkersPayloadDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WalkersPayloadDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("date", "timezone", "walkers")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "date")

  private val listOfWalkerDtoAdapter: JsonAdapter<List<WalkerDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, WalkerDto::class.java), emptySet(),
      "walkers")

  @Volatile
  private var constructorRef: Constructor<WalkersPayloadDto>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("WalkersPayloadDto").append(')')
  }

  override fun fromJson(reader: JsonReader): WalkersPayloadDto? {
    var date: String? = null
    var timezone: String? = null
    var walkers: List<WalkerDto>? = null
    // Only timezone (bit 2) and walkers (bit 4) have defaults, so date never touches the mask; a
    // repeated key keeps the last value.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // date is required: a null value fails here, and a missing key fails once the object has
        // ended.
        0 -> {
          // date
          date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date", reader)
        }
        1 -> {
          // timezone
          timezone = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("timezone", "timezone", reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          // walkers
          walkers = listOfWalkerDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("walkers", "walkers", reader)
          mask0 = mask0 and (4.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 clears bits 2 and 4, so it holds only when both optional keys were read, which
    // also means the casts below see non-null values.
    if (mask0 == 0xfffffff9.toInt()) {
      return WalkersPayloadDto(
        date = date ?: throw Util.missingProperty("date", "date", reader),
        timezone = timezone as String,
        walkers = walkers as List<WalkerDto>,
      )
    } else {
      // With timezone present and walkers absent, mask0 is 0xfffffffd, so the set bit 4 makes this
      // constructor use an empty list for walkers.
      val localConstructor: Constructor<WalkersPayloadDto> = this.constructorRef ?:
          WalkersPayloadDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          date ?: throw Util.missingProperty("date", "date", reader),
          timezone,
          walkers,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: WalkersPayloadDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("timezone")
    stringAdapter.toJson(writer, value_.timezone)
    writer.name("walkers")
    listOfWalkerDtoAdapter.toJson(writer, value_.walkers)
    writer.endObject()
  }
}
