package com.example.techtok

enum class MediaType(val raw: String) {
    VIDEO("video"),
    PHOTO("photo");

    companion object {
        /**
         * Null or unknown raw values fall back to VIDEO.
         */
        fun from(s: String?) = entries.firstOrNull { it.raw == s } ?: VIDEO
    }
}
