// In-memory stand-in for the Firebase Firestore client (this project's runs and tests): the
// snapshots handed to callers (each holds its own copy of the fields).
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val reference: DocumentReference, open val data: Map<String, Any?>?) {
    val id: String get() = reference.id
    val metadata: SnapshotMetadata get() = SnapshotMetadata

    fun exists() = data != null
    /** [field] may be a dotted path into nested maps. */
    fun get(field: String): Any? = data?.let { lookup(id, it, FieldPath.of(field)) }.takeIf { it !== Missing }
    fun getString(field: String) = get(field) as? String
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, override val data: Map<String, Any?>) :
    DocumentSnapshot(reference, data)

/** Writes are applied at once, so none is ever pending. */
object SnapshotMetadata { fun hasPendingWrites() = false }

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
