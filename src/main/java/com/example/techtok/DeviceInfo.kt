/*
 * Holds one device's record: name, model, OS version, IP location, creation and last-active times,
 * and a revoked flag.
 */
package com.example.techtok

import java.util.Date

data class DeviceInfo(
    val id: String,
    val name: String,
    val model: String,
    val osVersion: String,
    val ip: String,
    val country: String,
    val city: String,
    val createdAt: Date,
    val lastActive: Date,
    val revoked: Boolean
)
