/*
 * Maps a stored document's fields onto a UserProfile value, rejecting any document that has no
 * string username.
 */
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
    val isOnline: Boolean = false,
) {
    companion object {
        fun from(id: String, d: Map<String, Any?>): UserProfile? {
            // A missing or non-string username makes the document unusable, so from returns null
            // instead of a profile, and callers must handle that.
            val user = d["username"] as? String ?: return null
            // displayName falls back to the username when its stored value comes back empty;
            // avatar fields stay null unless they are stored as strings, and isOnline is read from
            // the key online, not isOnline.
            return UserProfile(
                id = id, username = user,
                displayName = d.str("displayName").ifEmpty { user },
                bio = d.str("bio"),
                avatarURL = d["avatarURL"] as? String,
                avatarPath = d["avatarPath"] as? String,
                role = Role.from(d["role"] as? String),
                isPrivate = d.bool("isPrivate"),
                hideFollowing = d.bool("hideFollowing"),
                hideLikes = d.bool("hideLikes"),
                hideSaved = d.bool("hideSaved"),
                banned = d.bool("banned"),
                banReason = d.str("banReason"),
                openMessages = d.bool("openMessages"),
                isOnline = d.bool("online"),
            )
        }
    }
}
