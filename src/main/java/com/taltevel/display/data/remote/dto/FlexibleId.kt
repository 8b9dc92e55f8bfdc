/*
 * Moshi qualifier that routes annotated properties through FlexibleIdAdapter.
 */
package com.taltevel.display.data.remote.dto

import com.squareup.moshi.JsonQualifier

@JsonQualifier
annotation class FlexibleId
