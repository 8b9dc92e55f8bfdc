/*
 * Reads and writes WalkerDto JSON by matching each key against a fixed option list and delegating
 * values to adapters obtained from Moshi. The id uses the adapter qualified with FlexibleId, and
 * reading fails if the id is null or absent. All other fields are nullable, and unknown keys are
 * skipped.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WalkerDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WalkerDto>() {
  /**
   * Positions in this list are the indices that selectName returns, so their order must match the
   * when branches below.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of(
          "id",
          "first_name",
          "last_name",
          "firstname",
          "lastname",
          "name",
          "user",
      )

  /**
   * The FlexibleId qualifier makes Moshi choose the adapter registered for that annotation, and
   * the last argument names the field in error messages.
   */
  private val stringAtFlexibleIdAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, kotlin.collections.setOf(FlexibleId()), "id")

  /**
   * One nullable string adapter serves all five name fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "firstName")

  private val nullableWalkerUserDtoAdapter: JsonAdapter<WalkerUserDto?> =
      moshi.adapter(WalkerUserDto::class.java, emptySet(), "user")

  override fun toString(): String = "GeneratedJsonAdapter(WalkerDto)"

  override fun fromJson(reader: JsonReader): WalkerDto {
    var id: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var firstname: String? = null
    var lastname: String? = null
    var name: String? = null
    var user: WalkerUserDto? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAtFlexibleIdAdapter.fromJson(reader)
          // An explicit JSON null for id is rejected at once instead of being treated as missing.
          if (id == null) throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> firstName = nullableStringAdapter.fromJson(reader)
        2 -> lastName = nullableStringAdapter.fromJson(reader)
        3 -> firstname = nullableStringAdapter.fromJson(reader)
        4 -> lastname = nullableStringAdapter.fromJson(reader)
        5 -> name = nullableStringAdapter.fromJson(reader)
        6 -> user = nullableWalkerUserDtoAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reached when the object has no id key at all.
    if (id == null) throw Util.missingProperty("id", "id", reader)
    return WalkerDto(
        id = id,
        firstName = firstName,
        lastName = lastName,
        firstname = firstname,
        lastname = lastname,
        name = name,
        user = user,
    )
  }

  override fun toJson(writer: JsonWriter, value_: WalkerDto?) {
    // A null value is refused here, and nullSafe() wraps the adapter to write one.
    if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("id")
    stringAtFlexibleIdAdapter.toJson(writer, value_.id)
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
    writer.name("user")
    nullableWalkerUserDtoAdapter.toJson(writer, value_.user)
    writer.endObject()
  }
}
