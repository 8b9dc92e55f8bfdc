/*
 * Converts between a JSON object and PlaylistItemDto with Moshi. fromJson walks the object's keys,
 * matches each by index against options, and reads it with one of four property adapters built
 * once from the Moshi instance. While reading, it records in a bitmask which defaultable fields
 * were seen. After the object closes, that mask chooses either the plain constructor or a
 * reflectively found defaults constructor, cached in constructorRef. toJson writes the same eleven
 * keys back in the same order.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlaylistItemDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PlaylistItemDto>() {
  public override fun toString(): String = buildString {
      append("GeneratedJsonAdapter(").append("PlaylistItemDto").append(')')
  }

  /**
   * Key order matters: selectName returns the position in this list, so the when branches in
   * fromJson (0 is id, 10 is order) and the mask bits depend on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "url",
      "file_url", "media_url", "sha256", "hash", "checksum", "duration_seconds", "sort_order",
      "order")

  private val stringAtFlexibleIdAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, setOf(FlexibleId()), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "url")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "durationSeconds")

  /**
   * Filled on the first use of the defaults path; volatile so other threads see the stored
   * reference, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PlaylistItemDto>? = null

  override fun fromJson(reader: JsonReader): PlaylistItemDto {
    var id: String? = null
    var type: String? = null
    var url: String? = null
    var fileUrl: String? = null
    var mediaUrl: String? = null
    var sha256: String? = null
    var hash: String? = null
    var checksum: String? = null
    var durationSeconds: Int? = null
    var sortOrder: Int? = null
    var order: Int? = null
    // Every bit starts set, and each defaultable parameter clears its own bit when its key appears
    // (url is parameter 2, so 0xfffffffb clears bit 2); a bit still set later tells the defaults
    // constructor to use the declared default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key overwrites the earlier value; an explicit JSON null for id or type fails
        // here, while a missing key is caught only after the loop.
        0 -> {
          // id
          id = stringAtFlexibleIdAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          // type
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
        }
        2 -> {
          // url
          url = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the JSON value is null, so an explicit null reaches the
          // constructor instead of the default.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // fileUrl
          fileUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // mediaUrl
          mediaUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // sha256
          sha256 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // hash
          hash = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // checksum
          checksum = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // durationSeconds
          durationSeconds = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          // sortOrder
          sortOrder = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          // order
          order = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff803 has bits 2 through 10 clear, meaning all nine defaultable keys appeared; bits 0
    // and 1 stay set because id and type never touch the mask. If only url appeared, mask0 is
    // 0xfffffffb and the reflective branch runs.
    if (mask0 == 0xfffff803.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PlaylistItemDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        url = url,
        fileUrl = fileUrl,
        mediaUrl = mediaUrl,
        sha256 = sha256,
        hash = hash,
        checksum = checksum,
        durationSeconds = durationSeconds,
        sortOrder = sortOrder,
        order = order
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PlaylistItemDto> = this.constructorRef ?:
          PlaylistItemDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the looked-up signature: eleven properties, then the mask, then null for
      // the marker parameter; absent values are passed as null but replaced by defaults wherever
      // their bit is still set.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          type ?: throw Util.missingProperty("type", "type", reader), url, fileUrl, mediaUrl,
          sha256, hash, checksum, durationSeconds, sortOrder, order,
          mask0, 
          null
      )
    }
  }

  /**
   * Writes every property under its snake_case key; under Moshi's writer rules, a null value also
   * drops its name unless serializeNulls is on.
   */
  override fun toJson(writer: JsonWriter, value_: PlaylistItemDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAtFlexibleIdAdapter.toJson(writer, value_.id)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.name("file_url")
    nullableStringAdapter.toJson(writer, value_.fileUrl)
    writer.name("media_url")
    nullableStringAdapter.toJson(writer, value_.mediaUrl)
    writer.name("sha256")
    nullableStringAdapter.toJson(writer, value_.sha256)
    writer.name("hash")
    nullableStringAdapter.toJson(writer, value_.hash)
    writer.name("checksum")
    nullableStringAdapter.toJson(writer, value_.checksum)
    writer.name("duration_seconds")
    nullableIntAdapter.toJson(writer, value_.durationSeconds)
    writer.name("sort_order")
    nullableIntAdapter.toJson(writer, value_.sortOrder)
    writer.name("order")
    nullableIntAdapter.toJson(writer, value_.order)
    writer.endObject()
  }
}
