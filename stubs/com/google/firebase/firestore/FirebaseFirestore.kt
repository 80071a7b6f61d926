/*
 * Stand-in for Cloud Firestore, which no registry serves here: an in-memory document store on this
 * machine with merge, update, delete, server timestamps, arrayUnion, transactions, equality
 * queries with a limit, and snapshot listeners that fire on change, delivered on the main looper.
 * Only the members that TalriTor and its tests call.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestoreException(message: String) : Exception(message)

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        /**
         * The flag is ignored here; in Firestore it turns the local disk cache on or off.
         */
        fun setPersistenceEnabled(enabled: Boolean): Builder = this
        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings()
    }
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}

sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.toList())
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    val data: Map<String, Any?>?
) {
    val id: String get() = reference.id
    fun exists(): Boolean = data != null
    fun contains(field: String): Boolean = data?.containsKey(field) == true
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String): String? = get(field) as? String
    fun getBoolean(field: String): Boolean? = get(field) as? Boolean
    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()
    fun getTimestamp(field: String): Timestamp? = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val maxCount: Long = Long.MAX_VALUE
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, path, filters + (field to value), maxCount)
    fun limit(count: Long): Query = Query(firestore, path, filters, count)

    /** Documents directly in this collection that match every filter, in id order. */
    internal fun run(): QuerySnapshot = QuerySnapshot(
        firestore.documents.filterKeys { it.substringBeforeLast('/') == path }
            .filterValues { data -> filters.all { (field, value) -> data[field] == value } }
            .toSortedMap().entries.take(maxCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { (docPath, data) -> DocumentSnapshot(DocumentReference(firestore, docPath), data) }
    )

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ run().documents.map { it.id to it.data } }) { listener.onEvent(run(), null) }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {
    fun document(id: String): DocumentReference = DocumentReference(firestore, "$path/$id")
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String): CollectionReference = CollectionReference(firestore, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(this))

    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(path, data, merge = false)

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = firestore.write(path, data, merge = true)

    /** Fails when the document does not exist, as Firestore does. */
    fun update(data: Map<String, Any?>): Task<Void> =
        if (path in firestore.documents) firestore.write(path, data, merge = true)
        else Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))

    /**
     * A dotted field name is stored here as one literal key, while Firestore's update reads it as
     * a path into nested maps.
     */
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> {
        firestore.documents.remove(path)
        firestore.changed()
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ firestore.documents[path] }) { listener.onEvent(firestore.snapshot(this), null) }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Pair<DocumentReference, Map<String, Any?>>>()

    fun get(reference: DocumentReference): DocumentSnapshot = firestore.snapshot(reference)

    fun set(reference: DocumentReference, data: Map<String, Any?>, options: SetOptions): Transaction {
        writes += reference to data
        return this
    }

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }
}

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()
    internal val documents = mutableMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<() -> Unit>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    /** Runs at once on this single store; the writes are applied together when it returns. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> {
        // The function runs once, right away, on the calling thread. Firestore may run it again
        // when documents it read change, and it fails a transaction that reads after writing.
        val transaction = Transaction(this)
        return runCatching { function.apply(transaction) }.fold({ result ->
            transaction.writes.forEach { (reference, data) -> write(reference.path, data, merge = true) }
            Tasks.forResult(result)
        }, { Tasks.forException(it as? Exception ?: RuntimeException(it)) })
    }

    internal fun snapshot(reference: DocumentReference) = DocumentSnapshot(reference, documents[reference.path])

    internal fun write(path: String, data: Map<String, Any?>, merge: Boolean): Task<Void> {
        documents[path] = resolve(if (merge) documents[path].orEmpty() else emptyMap(), data)
        changed()
        return Tasks.forResult(null)
    }

    /** Merges data into existing, nested maps field by field, and fills in field values. */
    private fun resolve(existing: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> =
        existing + data.mapValues { (field, value) ->
            val old = existing[field]
            when (value) {
                is FieldValue.ServerTimestamp -> Timestamp.now()
                is FieldValue.ArrayUnion -> (old as? List<*>).orEmpty().let { it + value.elements.filterNot(it::contains) }
                is Map<*, *> -> @Suppress("UNCHECKED_CAST") resolve(
                    (old as? Map<String, Any?>).orEmpty(), value as Map<String, Any?>
                )
                else -> value
            }
        }

    /** The listener gets the current state at once, then again after each write that changes it. */
    internal fun listen(state: () -> Any?, deliver: () -> Unit): ListenerRegistration {
        var removed = false
        var delivered = false
        var last: Any? = null
        val check = {
            val current = state()
            if (!removed && (!delivered || current != last)) {
                delivered = true
                last = current
                deliver()
            }
        }
        listeners += check
        post(check)
        return ListenerRegistration { removed = true; listeners.remove(check) }
    }

    internal fun changed() = listeners.toList().forEach { post(it) }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
