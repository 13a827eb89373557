// In-memory stand-in for the Firebase client (this project's runs and tests): the entry object,
// the exception base classes and Timestamp.
package com.google.firebase

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date

object Firebase {
    /** Test-only: signs out and forgets all users, documents and snapshot listeners. */
    fun resetForTests() {
        FirebaseAuth.instance.reset()
        FirebaseFirestore.instance.reset()
    }
}

open class FirebaseException(message: String) : Exception(message)

/** Never thrown here (nothing goes over a network); declared for the callers' error mapping. */
class FirebaseNetworkException(message: String) : FirebaseException(message)

/** A point in time with microsecond precision; [now] never repeats a value. */
class Timestamp private constructor(private val micros: Long) : Comparable<Timestamp> {
    constructor(date: Date) : this(date.time * 1000)

    fun toDate() = Date(Math.floorDiv(micros, 1000L))
    override fun compareTo(other: Timestamp) = micros.compareTo(other.micros)
    override fun equals(other: Any?) = other is Timestamp && other.micros == micros
    override fun hashCode() = micros.hashCode()
    override fun toString() = "Timestamp(${toDate().toInstant()})"

    companion object {
        private var last = 0L

        @JvmStatic @Synchronized
        fun now(): Timestamp {
            last = maxOf(last + 1, System.currentTimeMillis() * 1000)
            return Timestamp(last)
        }
    }
}
