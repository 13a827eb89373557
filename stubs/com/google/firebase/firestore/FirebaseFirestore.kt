// In-memory stand-in for the Firebase Firestore client (this project's runs and tests): documents
// live in this process; writes are atomic per call or batch and wake the snapshot listeners.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.instance

internal typealias Fields = Map<String, Any?>
/** A write to one document path: old fields (null = missing) -> new fields (null = deleted). */
internal typealias Op = Pair<String, (Fields?) -> Fields?>

class FirebaseFirestore private constructor() {
    // collection path -> document id -> fields. Stored maps are replaced on write, never mutated.
    private val cols = HashMap<String, TreeMap<String, Fields>>()
    private val watches = ArrayList<Watch>()

    fun collection(path: String) = CollectionReference(path)
    fun batch() = WriteBatch()

    @Synchronized internal fun read(path: String): Fields? =
        cols[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/'))

    /** The documents of one collection, by id. */
    @Synchronized internal fun docs(col: String): List<Pair<String, Fields>> =
        cols[col]?.map { it.key to it.value }.orEmpty()

    /** Applies all [ops] or, if one throws, none. */
    internal fun commit(ops: List<Op>): Task<Void?> {
        val woken = try {
            synchronized(this) {
                val staged = LinkedHashMap<String, Fields?>()
                for ((path, op) in ops) staged[path] = op(if (path in staged) staged[path] else read(path))
                for ((path, data) in staged) {
                    val col = path.substringBeforeLast('/')
                    val id = path.substringAfterLast('/')
                    if (data == null) cols[col]?.remove(id) else cols.getOrPut(col) { TreeMap() }[id] = data
                }
                watches.toList()
            }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        woken.forEach { onMain(it::check) }
        return Tasks.forResult(null)
    }

    internal fun listen(w: Watch): ListenerRegistration {
        synchronized(this) { watches += w }
        onMain(w::check)
        return w
    }

    @Synchronized internal fun unlisten(w: Watch) { watches -= w }

    @Synchronized internal fun reset() {
        cols.clear()
        watches.forEach { it.live = false }
        watches.clear()
    }

    internal companion object { val instance = FirebaseFirestore() }
}

class WriteBatch internal constructor() {
    private val ops = ArrayList<Op>()

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { ops += ref.setOp(data) }
    fun update(ref: DocumentReference, field: String, value: Any?) = update(ref, mapOf(field to value))
    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { ops += ref.updateOp(data) }
    fun delete(ref: DocumentReference) = apply { ops += ref.deleteOp() }
    /** Like Firestore, refuses a batch of more than 500 writes. */
    fun commit(): Task<Void?> = if (ops.size > 500) Tasks.forException(FirebaseFirestoreException(
        "INVALID_ARGUMENT: maximum 500 writes allowed per request", FirebaseFirestoreException.Code.INVALID_ARGUMENT))
    else FirebaseFirestore.instance.commit(ops.toList())
}

sealed class FieldValue {
    internal class Increment(val by: Long) : FieldValue()
    internal object Delete : FieldValue()

    companion object {
        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
        @JvmStatic fun delete(): FieldValue = Delete
    }
}

class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        private val ID = FieldPath(emptyList())
        @JvmStatic fun documentId() = ID
        internal fun of(dotted: String) = FieldPath(dotted.split('.'))
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT }
}

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

interface ListenerRegistration { fun remove() }

/** One snapshot listener: [view] reads its current result, [emit] delivers a change to it. */
internal class Watch(
    private val view: () -> Map<String, Fields>,
    private val emit: (old: Map<String, Fields>, now: Map<String, Fields>) -> Unit,
) : ListenerRegistration {
    @Volatile var live = true
    private var last: Map<String, Fields>? = null

    /** Delivers the current result if it differs from the last one delivered (always the first). */
    fun check() {
        val (old, now) = synchronized(FirebaseFirestore.instance) {
            val now = view()
            if (!live || now == last) return
            last.orEmpty() to now.also { last = it }
        }
        if (live) emit(old, now)
    }

    override fun remove() { live = false; FirebaseFirestore.instance.unlisten(this) }
}

/** Runs [r] on Android's main looper when there is one (app, Robolectric), else right here. */
internal fun onMain(r: () -> Unit) {
    val looper = try { Looper.getMainLooper() } catch (_: Throwable) { null }
    if (looper == null) r() else Handler(looper).post(r)
}

/** Stored form of a value, as the real client converts it: Int -> Long, Float -> Double, Date -> Timestamp. */
internal fun norm(v: Any?): Any? = when (v) {
    null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue -> v
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { (k, x) -> k as String to norm(x) }
    is List<*> -> v.map(::norm)
    else -> throw IllegalArgumentException("Unsupported field value: ${v.javaClass.name}")
}

@Suppress("UNCHECKED_CAST")
internal fun fields(m: Map<String, Any?>) = norm(m) as Fields

/** A deep, mutable copy: what callers get from snapshots. */
@Suppress("UNCHECKED_CAST")
internal fun copy(v: Fields): MutableMap<String, Any?> = deep(v) as MutableMap<String, Any?>

private fun deep(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(HashMap()) { (k, x) -> k as String to deep(x) }
    is List<*> -> v.mapTo(ArrayList(), ::deep)
    else -> v
}

/** [base] with [fields] written over it; with [dotted], "a.b" keys reach into nested maps. */
@Suppress("UNCHECKED_CAST")
internal fun merge(base: Fields, fields: Fields, dotted: Boolean): Fields {
    val out = copy(base)
    for ((key, v) in fields) {
        val path = if (dotted) key.split('.') else listOf(key)
        var m = out
        for (s in path.dropLast(1)) m = m[s] as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { m[s] = it }
        val k = path.last()
        when (v) {
            FieldValue.Delete -> m.remove(k)
            is FieldValue.Increment -> m[k] = when (val cur = m[k]) { is Long -> cur + v.by; is Double -> cur + v.by; else -> v.by }
            else -> m[k] = v
        }
    }
    return out
}

internal object Missing

/** The value at [f] in a document, or [Missing]. */
internal fun lookup(id: String, data: Fields, f: FieldPath): Any? {
    if (f == FieldPath.documentId()) return id
    var v: Any? = data
    for (s in f.segments) {
        val m = v as? Map<*, *> ?: return Missing
        if (!m.containsKey(s)) return Missing
        v = m[s]
    }
    return v
}

// Firestore's order across types: null < booleans < numbers < timestamps < strings < the rest.
internal fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5 }

internal fun cmp(a: Any?, b: Any?): Int = rank(a).compareTo(rank(b)).takeIf { it != 0 } ?: when (a) {
    is Boolean -> a.compareTo(b as Boolean)
    is Number -> a.toDouble().compareTo((b as Number).toDouble())
    is Timestamp -> a.compareTo(b as Timestamp)
    is String -> a.compareTo(b as String)
    else -> 0
}

internal fun eq(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
