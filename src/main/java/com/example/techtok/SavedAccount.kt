package com.example.techtok

/** An account remembered on this device for a quick switch. */
data class SavedAccount(val email: String, val password: String)
