/*
 * Holds a walker record whose name may arrive under either key style, inside a nested user object,
 * or as one full name, and resolves a first and a last name from these.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WalkerDto(
    @FlexibleId
    @Json(name = "id")
    val id: String,

    @Json(name = "first_name")
    val firstName: String? = null,

    @Json(name = "last_name")
    val lastName: String? = null,

    @Json(name = "firstname")
    val firstname: String? = null,

    @Json(name = "lastname")
    val lastname: String? = null,

    @Json(name = "name")
    val name: String? = null,

    @Json(name = "user")
    val user: WalkerUserDto? = null
) {
    fun resolvedId(): String = id

    /**
     * A full name splits at its last space, so "Ann Marie Lee" gives "Ann Marie" and "Lee", and a
     * single word goes entirely to the first name.
     */
    fun resolvedFirstName(): String = firstName
        ?: firstname
        ?: user?.firstName
        ?: user?.firstname
        ?: name?.substringBeforeLast(' ')?.trim()
        ?: ""

    fun resolvedLastName(): String = lastName
        ?: lastname
        ?: user?.lastName
        ?: user?.lastname
        ?: name?.substringAfterLast(' ', "")
        ?: ""
}
