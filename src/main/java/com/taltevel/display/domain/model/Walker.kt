/*
 * Walker record; displayName defaults to first and last name joined, trimmed.
 */
package com.taltevel.display.domain.model

data class Walker(
    val id: String,
    val firstName: String,
    val lastName: String,
    val displayName: String = "$firstName $lastName".trim(),
)
