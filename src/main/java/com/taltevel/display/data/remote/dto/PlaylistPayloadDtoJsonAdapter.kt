/*
 * Reads and writes PlaylistPayloadDto as a JSON object with walker_id, date, sync_version and
 * items keys. fromJson collects values in a key loop and hands nested item objects to the List
 * adapter Moshi resolves for PlaylistItemDto. A bitmask of the defaultable keys it has seen then
 * chooses between the direct constructor and a cached reflective defaults constructor. toJson
 * emits the four keys in the same order.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlaylistPayloadDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PlaylistPayloadDto>() {
  public override fun toString(): String = buildString {
      append("GeneratedJsonAdapter(").append("PlaylistPayloadDto").append(')')
  }

  private val options: JsonReader.Options = JsonReader.Options.of("walker_id", "date",
      "sync_version", "items")

  private val stringAtFlexibleIdAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, setOf(FlexibleId()), "walkerId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "date")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "syncVersion")

  /**
   * Built from a parameterized List type, so Moshi supplies the element adapter and each item is
   * decoded by PlaylistItemDto's own adapter.
   */
  private val listOfPlaylistItemDtoAdapter: JsonAdapter<List<PlaylistItemDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PlaylistItemDto::class.java),
      emptySet(), "items")

  @Volatile
  private var constructorRef: Constructor<PlaylistPayloadDto>? = null

  override fun fromJson(reader: JsonReader): PlaylistPayloadDto {
    var walkerId: String? = null
    var date: String? = null
    var syncVersion: String? = null
    var items: List<PlaylistItemDto>? = null
    // Only date (bit 1) and items (bit 3) touch the mask; walkerId and syncVersion have no
    // defaults and leave bits 0 and 2 set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // walkerId
          walkerId = stringAtFlexibleIdAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("walkerId", "walker_id", reader)
        }
        1 -> {
          // date
          date = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // syncVersion
          syncVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("syncVersion", "sync_version", reader)
        }
        3 -> {
          // items
          items = listOfPlaylistItemDtoAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("items", "items", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff5 is -1 with bits 1 and 3 cleared, so the direct call needs both date and items
    // present; a payload without items gives 0xfffffffd and goes the reflective way, leaving items
    // to its default.
    if (mask0 == 0xfffffff5.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PlaylistPayloadDto(
        walkerId = walkerId ?: throw Util.missingProperty("walkerId", "walker_id", reader),
        date = date,
        syncVersion = syncVersion ?: throw Util.missingProperty("syncVersion", "sync_version",
            reader),
        items = items as List<PlaylistItemDto>
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PlaylistPayloadDto> = this.constructorRef ?:
          PlaylistPayloadDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Order matches the looked-up signature: four properties, the Int mask, then null for the
      // marker; items is null here only when its bit is still set, so the default replaces it.
      return localConstructor.newInstance(
          walkerId ?: throw Util.missingProperty("walkerId", "walker_id", reader),
          date, 
          syncVersion ?: throw Util.missingProperty("syncVersion", "sync_version", reader),
          items,
          mask0, 
          null
      )
    }
  }

  /**
   * Items are written through the list adapter, so each one is serialized with its own adapter's
   * key set and order.
   */
  override fun toJson(writer: JsonWriter, value_: PlaylistPayloadDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("walker_id")
    stringAtFlexibleIdAdapter.toJson(writer, value_.walkerId)
    writer.name("date")
    nullableStringAdapter.toJson(writer, value_.date)
    writer.name("sync_version")
    stringAdapter.toJson(writer, value_.syncVersion)
    writer.name("items")
    listOfPlaylistItemDtoAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
