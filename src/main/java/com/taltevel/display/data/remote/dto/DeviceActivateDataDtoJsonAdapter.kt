/*
 * Reads and writes DeviceActivateDataDto JSON by hand with Moshi, matching the three token names
 * and skipping any others. Reading tracks which fields appeared in a bit mask, and when any is
 * absent it builds the object through Kotlin's defaults constructor, found by reflection once and
 * then cached.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Equivale a `@JsonClass(generateAdapter = true)` su DeviceActivateDataDto.
 */
class DeviceActivateDataDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceActivateDataDto>() {

    private val options = JsonReader.Options.of("token", "device_token", "access_token")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "token")

    @Volatile
    private var constructorRef: Constructor<DeviceActivateDataDto>? = null

    override fun fromJson(reader: JsonReader): DeviceActivateDataDto {
        var token: String? = null
        var deviceToken: String? = null
        var accessToken: String? = null
        // Bits 0, 1 and 2 stand for token, deviceToken and accessToken; -1 sets them all, and each
        // field read clears its bit, so a still-set bit tells the defaults constructor to use that
        // parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> { token = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 1.inv() }
                1 -> { deviceToken = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 2.inv() }
                2 -> { accessToken = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 4.inv() }
            }
        }
        reader.endObject()
        // -8 has bits 0 to 2 cleared, meaning all three names were read; for example, reading only
        // token leaves -2, which takes the reflective path.
        if (mask0 == -8) {
            return DeviceActivateDataDto(token, deviceToken, accessToken)
        }
        val ctor = constructorRef ?: DeviceActivateDataDto::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        return ctor.newInstance(token, deviceToken, accessToken, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: DeviceActivateDataDto?) {
        if (value == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.",
        )
        // Writing always emits all three names, with JSON null for unset values.
        writer.beginObject()
        writer.name("token")
        nullableStringAdapter.toJson(writer, value.token)
        writer.name("device_token")
        nullableStringAdapter.toJson(writer, value.deviceToken)
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value.accessToken)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DeviceActivateDataDto)"
}
