/*
 * Moderation states of a post, each with a raw value and a display title.
 */
package com.example.techtok

enum class VideoStatus(val raw: String, val title: String) {
    PENDING("pending", "на проверке"),
    APPROVED("approved", "одобрено"),
    REJECTED("rejected", "отклонено");

    companion object {
        /**
         * Unknown or null values become PENDING.
         */
        fun from(s: String?) = entries.firstOrNull { it.raw == s } ?: PENDING
    }
}
