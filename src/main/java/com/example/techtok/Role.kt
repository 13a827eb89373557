package com.example.techtok

enum class Role(val raw: String, val title: String) {
    USER("user", "пользователь"),
    MODERATOR("moderator", "модератор"),
    ADMIN("admin", "администратор");

    /** Moderators and admins are staff. */
    fun isStaff() = this == MODERATOR || this == ADMIN

    companion object {
        /**
         * Null or unknown raw values fall back to USER.
         */
        fun from(s: String?) = entries.firstOrNull { it.raw == s } ?: USER
    }
}
