/*
 * Kind of media a playlist item holds.
 */
package com.taltevel.display.domain.model

enum class MediaType {
    IMAGE,
    VIDEO,
    ;

    companion object {
        /**
         * Matching ignores case, so "Video" gives VIDEO, and any unrecognised value falls back to
         * IMAGE instead of throwing.
         */
        fun fromRaw(raw: String): MediaType = when (raw.lowercase()) {
            "image" -> IMAGE
            "video" -> VIDEO
            else -> IMAGE
        }
    }
}
