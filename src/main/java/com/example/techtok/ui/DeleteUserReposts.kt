/*
 * Removes a profile's reposts through Db, keyed by its id.
 */
package com.example.techtok.ui

import com.example.techtok.Db
import com.example.techtok.UserProfile
import com.example.techtok.deleteAllReposts

suspend fun deleteUserReposts(profile: UserProfile) {
    // Failures are caught and discarded; callers get no signal.
    runCatching {
        Db.deleteAllReposts(
            profile.id
        )
    }
}
