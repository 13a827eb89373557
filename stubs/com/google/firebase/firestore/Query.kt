// In-memory stand-in for the Firebase Firestore client (this project's runs and tests):
// collection and document references, queries and count aggregation.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private val db get() = FirebaseFirestore.instance

private fun checkPath(path: String, even: Boolean) = path.split('/').let {
    require(it.none(String::isEmpty) && (it.size % 2 == 0) == even) { "Invalid ${if (even) "document" else "collection"} path: $path" }
}

open class Query internal constructor(
    internal val path: String,
    private val filters: List<(String, Fields) -> Boolean> = emptyList(),
    private val orders: List<Pair<FieldPath, Boolean>> = emptyList(),
    private val max: Long = Long.MAX_VALUE,
) {
    init { checkPath(path, even = false) }

    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val v = norm(value)
        return where(FieldPath.of(field)) { eq(it, v) }
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val v = norm(value)
        return where(FieldPath.of(field)) { it is List<*> && it.any { x -> eq(x, v) } }
    }

    fun whereGreaterThanOrEqualTo(field: FieldPath, value: Any) = range(field, value) { it >= 0 }
    fun whereLessThan(field: FieldPath, value: Any) = range(field, value) { it < 0 }

    /** Like Firestore, leaves out documents that lack [field]. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query {
        val f = FieldPath.of(field)
        return Query(path, filters + has(f) { true }, orders + (f to (direction == Direction.DESCENDING)), max)
    }

    fun limit(limit: Long) = Query(path, filters, orders, limit)

    /**
     * Returns an already completed task built from the in-process documents; the real get() reads
     * from server or cache asynchronously.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot(emptyMap(), run()))

    fun count() = AggregateQuery(this)

    /**
     * The error argument is always null here; the real client can report failures such as denied
     * permissions through it.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen(Watch(::run) { old, now -> listener.onEvent(snapshot(old, now), null) })

    private fun where(f: FieldPath, test: (Any?) -> Boolean) = Query(path, filters + has(f, test), orders, max)

    /** Documents that have [f], with a value passing [test]. */
    private fun has(f: FieldPath, test: (Any?) -> Boolean): (String, Fields) -> Boolean =
        { id, d -> lookup(id, d, f).let { it !== Missing && test(it) } }

    // Range filters match only values of the bound's type, as in Firestore.
    private fun range(f: FieldPath, value: Any, ok: (Int) -> Boolean): Query {
        val v = norm(value)
        return where(f) { rank(it) == rank(v) && ok(cmp(it, v)) }
    }

    /** The matching documents in query order: id -> fields. */
    internal fun run(): Map<String, Fields> {
        var c = Comparator<Pair<String, Fields>> { _, _ -> 0 }
        for ((f, desc) in orders) c = c.thenComparator { a, b -> cmp(lookup(a.first, a.second, f), lookup(b.first, b.second, f)) * if (desc) -1 else 1 }
        val idDesc = orders.lastOrNull()?.second == true
        c = c.thenComparator { a, b -> a.first.compareTo(b.first) * if (idDesc) -1 else 1 }
        // Any mix of filters and orders runs here without an index, where real Firestore rejects
        // some combinations until a composite index exists.
        return db.docs(path).filter { (id, d) -> filters.all { it(id, d) } }.sortedWith(c)
            .take(minOf(max, Int.MAX_VALUE.toLong()).toInt()).toMap()
    }

    private fun snapshot(old: Map<String, Fields>, now: Map<String, Fields>): QuerySnapshot {
        val docs = now.map { (id, d) -> QueryDocumentSnapshot(DocumentReference("$path/$id"), copy(d)) }
        val removed = old.filterKeys { it !in now }.map { (id, d) ->
            DocumentChange(DocumentChange.Type.REMOVED, QueryDocumentSnapshot(DocumentReference("$path/$id"), copy(d)))
        }
        val changed = docs.mapNotNull { s ->
            when (old[s.id]) { null -> DocumentChange.Type.ADDED; now[s.id] -> null; else -> DocumentChange.Type.MODIFIED }
                ?.let { DocumentChange(it, s) }
        }
        return QuerySnapshot(docs, removed + changed)
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    /** A reference to a new document with a random 20-character id. */
    fun document(): DocumentReference = document(String(CharArray(20) { ID_CHARS.random() }))
    fun document(id: String) = DocumentReference("$path/$id")

    private companion object { const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" }
}

class DocumentReference internal constructor(internal val path: String) {
    init { checkPath(path, even = true) }

    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference("$path/$name")
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.read(path)?.let(::copy)))
    fun set(data: Map<String, Any?>) = db.commit(listOf(setOp(data)))
    fun update(field: String, value: Any?) = update(mapOf(field to value))
    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>) = db.commit(listOf(updateOp(data)))
    fun delete() = db.commit(listOf(deleteOp()))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen(Watch({ db.read(path)?.let { mapOf(id to it) }.orEmpty() }) { _, now ->
            listener.onEvent(DocumentSnapshot(this, now[id]?.let(::copy)), null)
        })

    // Values are converted when the write is made, so a bad value throws at the call.
    internal fun setOp(data: Map<String, Any?>): Op {
        val v = fields(data)
        return path to { _ -> merge(emptyMap(), v, dotted = false) }
    }

    internal fun updateOp(data: Map<String, Any?>): Op {
        val v = fields(data)
        return path to { old ->
            merge(old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND), v, dotted = true)
        }
    }

    internal fun deleteOp(): Op = path to { _ -> null }
}

enum class AggregateSource { SERVER }

class AggregateQuery internal constructor(private val query: Query) {
    @Suppress("UNUSED_PARAMETER")
    fun get(source: AggregateSource): Task<AggregateQuerySnapshot> = Tasks.forResult(AggregateQuerySnapshot(query.run().size.toLong()))
}

class AggregateQuerySnapshot internal constructor(val count: Long)
