/*
 * Error response body with an optional message and string lists keyed by name, both null if
 * absent.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LaravelErrorDto(
  @Json(name = "message")
  val message: String? = null,
  @Json(name = "errors")
  val errors: Map<String, List<String>>? = null
)
