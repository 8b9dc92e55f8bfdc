/*
 * Converts a device-activation JSON object with the keys token, device_token, access_token and
 * data into DeviceActivateResponseDto, and back. Reading fills local variables and a bitmask that
 * records which keys appeared; writing emits all four keys in a fixed order. The three string
 * fields share one nullable String adapter, and data goes through the adapter Moshi supplies for
 * DeviceActivateDataDto.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceActivateResponseDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceActivateResponseDto>() {
  /**
   * The order of these keys fixes the indices that selectName returns, and the when branches in
   * fromJson must match it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("token", "device_token",
      "access_token", "data")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "token")

  private val nullableDeviceActivateDataDtoAdapter: JsonAdapter<DeviceActivateDataDto?> =
      moshi.adapter(DeviceActivateDataDto::class.java, emptySet(), "data")

  /**
   * The reflected constructor that fills in defaults is looked up on first need and then cached.
   * It is volatile so other threads see the cached reference; if two threads race, the lookup
   * simply runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<DeviceActivateResponseDto>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("DeviceActivateResponseDto").append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceActivateResponseDto {
    var token: String? = null
    var deviceToken: String? = null
    var accessToken: String? = null
    var data: DeviceActivateDataDto? = null
    // Every bit starts set, and reading a key clears its bit. A bit that is still set afterwards
    // means the parameter was absent and takes its declared default. An explicit JSON null still
    // clears the bit.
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
          token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          deviceToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          accessToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          data = nullableDeviceActivateDataDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // If all four low bits are cleared, every key appeared and the plain constructor is used.
    // Example: if only token and data arrive, the mask is 0xfffffff6, so bits 0x2 and 0x4 stay set
    // and the fallback constructor gives deviceToken and accessToken their defaults.
    if (mask0 == 0xfffffff0.toInt()) {
      return DeviceActivateResponseDto(
        token = token,
        deviceToken = deviceToken,
        accessToken = accessToken,
        data = data
      )
    }
    val localConstructor: Constructor<DeviceActivateResponseDto> =
        this.constructorRef ?:
        DeviceActivateResponseDto::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, String::class.java, DeviceActivateDataDto::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    return localConstructor.newInstance(
      token,
      deviceToken,
      accessToken,
      data,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeviceActivateResponseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    nullableStringAdapter.toJson(writer, value_.token)
    writer.name("device_token")
    nullableStringAdapter.toJson(writer, value_.deviceToken)
    writer.name("access_token")
    nullableStringAdapter.toJson(writer, value_.accessToken)
    writer.name("data")
    nullableDeviceActivateDataDtoAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
