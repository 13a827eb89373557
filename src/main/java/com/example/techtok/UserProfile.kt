package com.example.techtok

/** User profile; [from] builds it from a stored document map. */
data class UserProfile(
    val id: String,
    val username: String,
    val displayName: String,
    val bio: String,
    val avatarURL: String?,
    val avatarPath: String?,
    val role: Role,
    val isPrivate: Boolean,
    val hideFollowing: Boolean,
    val hideLikes: Boolean,
    val hideSaved: Boolean,
    val banned: Boolean,
    val banReason: String,
    val openMessages: Boolean,
) {
    companion object {
        fun from(id: String, d: Map<String, Any?>): UserProfile? {
            // A missing or non-string username rejects the whole document, so callers get null
            // rather than a profile without a handle.
            val user = d["username"] as? String ?: return null
            // An empty display name falls back to the username, and avatar fields stay null when
            // absent or not strings.
            return UserProfile(
                id = id, username = user,
                displayName = str(d, "displayName").ifEmpty { user },
                bio = str(d, "bio"),
                avatarURL = d["avatarURL"] as? String,
                avatarPath = d["avatarPath"] as? String,
                role = Role.from(d["role"] as? String),
                isPrivate = bool(d, "isPrivate"),
                hideFollowing = bool(d, "hideFollowing"),
                hideLikes = bool(d, "hideLikes"),
                hideSaved = bool(d, "hideSaved"),
                banned = bool(d, "banned"),
                banReason = str(d, "banReason"),
                openMessages = bool(d, "openMessages"),
            )
        }
    }
}
