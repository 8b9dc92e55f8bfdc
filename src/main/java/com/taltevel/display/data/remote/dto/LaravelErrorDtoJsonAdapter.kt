/*
 * Reads a JSON object with the keys message and errors into LaravelErrorDto, and writes it back.
 * Unknown keys are skipped. A bitmask of the keys that were read decides between the direct
 * constructor and a reflected one that applies the declared defaults. The errors value is decoded
 * as a map from string to list of strings.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LaravelErrorDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LaravelErrorDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("message", "errors")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  private val nullableMapOfStringListOfStringAdapter: JsonAdapter<Map<String, List<String>>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Types.newParameterizedType(List::class.java, String::class.java)),
      emptySet(), "errors")

  @Volatile
  private var constructorRef: Constructor<LaravelErrorDto>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("LaravelErrorDto").append(')')
  }

  override fun fromJson(reader: JsonReader): LaravelErrorDto {
    var message: String? = null
    var errors: Map<String, List<String>>? = null
    // Bits 0x1 (message) and 0x2 (errors) start set and are cleared when their key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          errors = nullableMapOfStringListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // A mask of 0xfffffffc means both keys were present. If only message arrives, the mask is
    // 0xfffffffe, and the reflected constructor gives errors its default of null.
    if (mask0 == 0xfffffffc.toInt()) {
      return LaravelErrorDto(
        message = message,
        errors = errors
      )
    }
    // The trailing Int and marker parameters select Kotlin's defaults-applying constructor. The
    // lookup normally happens once per adapter instance.
    val localConstructor: Constructor<LaravelErrorDto> =
        this.constructorRef ?:
        LaravelErrorDto::class.java.getDeclaredConstructor(String::class.java, Map::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    return localConstructor.newInstance(
      message,
      errors,
      mask0,
      null
    )
  }

  /**
   * Throws on a null value instead of writing JSON null. Both keys are always written, and null
   * fields are passed on to the nullable adapters.
   */
  override fun toJson(writer: JsonWriter, value_: LaravelErrorDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("errors")
    nullableMapOfStringListOfStringAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}
