/*
 * Converts DeviceActivateRequestDto to and from JSON with Moshi, using one String adapter for all
 * three required fields. Reading skips unknown names, fails at once on an explicit null and, after
 * the object closes, fails for any field never seen; writing emits all three names in a fixed
 * order.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Equivale a `@JsonClass(generateAdapter = true)` su DeviceActivateRequestDto.
 */
class DeviceActivateRequestDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceActivateRequestDto>() {

    private val options = JsonReader.Options.of("device_uid", "activation_code", "device_name")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "deviceUid")

    override fun fromJson(reader: JsonReader): DeviceActivateRequestDto {
        var deviceUid: String? = null
        var activationCode: String? = null
        var deviceName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index in options, or -1 for an unknown name, whose value is
            // skipped; a repeated name overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // A JSON null here throws unexpectedNull naming both the Kotlin property and the
                // JSON key, before the rest of the object is read.
                0 -> deviceUid = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceUid", "device_uid", reader)
                1 -> activationCode = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("activationCode", "activation_code", reader)
                2 -> deviceName = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceName", "device_name", reader)
            }
        }
        reader.endObject()
        // Missing checks run only after endObject, so an object with just device_uid fails on
        // activationCode, the first missing one checked.
        return DeviceActivateRequestDto(
            deviceUid = deviceUid ?: throw Util.missingProperty("deviceUid", "device_uid", reader),
            activationCode = activationCode ?: throw Util.missingProperty(
                "activationCode",
                "activation_code",
                reader,
            ),
            deviceName = deviceName ?: throw Util.missingProperty("deviceName", "device_name", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceActivateRequestDto?) {
        if (value == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.",
        )
        writer.beginObject()
        writer.name("device_uid")
        stringAdapter.toJson(writer, value.deviceUid)
        writer.name("activation_code")
        stringAdapter.toJson(writer, value.activationCode)
        writer.name("device_name")
        stringAdapter.toJson(writer, value.deviceName)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DeviceActivateRequestDto)"
}
