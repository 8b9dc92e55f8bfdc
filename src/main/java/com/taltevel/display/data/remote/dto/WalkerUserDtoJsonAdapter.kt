/*
 * Converts WalkerUserDto to and from JSON with Moshi. Reading matches each key against a fixed
 * option table and reads every value through one shared nullable string adapter. It also records
 * in a bitmask which fields appeared, and the mask then picks either the plain constructor or a
 * reflective one that fills defaults. Writing emits all five keys in a fixed order.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WalkerUserDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WalkerUserDto>() {
  /**
   * Index order here must match the when branches in fromJson: first_name is 0, up to name at 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("first_name", "last_name",
      "firstname", "lastname", "name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "firstName")

  /**
   * Caches the reflective default-filling constructor after the first lookup; concurrent first
   * reads may each look it up, and the last write stays.
   */
  @Volatile
  private var constructorRef: Constructor<WalkerUserDto>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("WalkerUserDto").append(')')
  }

  override fun fromJson(reader: JsonReader): WalkerUserDto? {
    var firstName: String? = null
    var lastName: String? = null
    var firstname: String? = null
    var lastname: String? = null
    var name: String? = null
    // All bits start set, and each field read clears its own bit, from 1 for first_name to 16 for
    // name. A bit still set means that key was absent; a repeated key keeps its last value.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // first_name
          firstName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          // last_name
          lastName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          // firstname
          firstname = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          // lastname
          lastname = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          // name
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 has the low five bits clear, so it matches only when all five keys were read; if
    // only name appears, mask0 is 0xffffffef and defaults are needed.
    if (mask0 == 0xffffffe0.toInt()) {
      return WalkerUserDto(
        firstName = firstName,
        lastName = lastName,
        firstname = firstname,
        lastname = lastname,
        name = name,
      )
    } else {
      // This constructor takes the five values, the mask and a marker, and uses the default for
      // each field whose bit is still set.
      val localConstructor: Constructor<WalkerUserDto> = this.constructorRef ?:
          WalkerUserDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          firstName,
          lastName,
          firstname,
          lastname,
          name,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: WalkerUserDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("first_name")
    nullableStringAdapter.toJson(writer, value_.firstName)
    writer.name("last_name")
    nullableStringAdapter.toJson(writer, value_.lastName)
    writer.name("firstname")
    nullableStringAdapter.toJson(writer, value_.firstname)
    writer.name("lastname")
    nullableStringAdapter.toJson(writer, value_.lastname)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
