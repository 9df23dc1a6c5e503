// Stand-in for Cloud Firestore (see FirebaseFirestore.kt): references, queries, snapshots, batches,
// transactions and field values, with only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

data class DocumentSnapshot(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = data != null

    fun get(field: String): Any? = data?.field(field)

    fun getString(field: String) = get(field) as? String
}

data class QuerySnapshot(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

data class DocumentReference(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = db.listen(::snapshot, listener)

    fun set(data: Map<String, Any?>) = db.write(listOf(setting(data)))

    fun update(field: String, value: Any?) = update(mapOf(field to value))

    fun update(fields: Map<String, Any?>) = db.write(listOf(updating(fields)))

    fun delete() = db.write(listOf(deleting()))

    internal fun snapshot() = DocumentSnapshot(this, db.documents[path])

    internal fun setting(data: Map<String, Any?>) = { db.documents[path] = stored(data) as Map<String, Any?> }

    internal fun deleting() = { db.documents.remove(path); Unit }

    /** Each key is a dotted field path; a missing document fails, as in the real store. */
    internal fun updating(fields: Map<String, Any?>) = {
        var data = db.documents[path] ?: throw FirebaseFirestoreException("No document to update: $path")
        fields.forEach { (fieldPath, value) ->
            data = data.with(fieldPath.split('.'), if (value is FieldValue) value.applyTo(data.field(fieldPath)) else stored(value))
        }
        db.documents[path] = data
    }

    private fun Map<String, Any?>.with(keys: List<String>, value: Any?): Map<String, Any?> =
        if (keys.size == 1) this + (keys[0] to value)
        else this + (keys[0] to ((this[keys[0]] as? Map<String, Any?>) ?: emptyMap()).with(keys.drop(1), value))
}

open class Query internal constructor(
    protected val db: FirebaseFirestore,
    private val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(db, collectionPath, filters + { it.field(field) == stored(value) }, order)

    fun whereArrayContains(field: String, value: Any) =
        Query(db, collectionPath, filters + { (it.field(field) as? List<*>)?.contains(stored(value)) == true }, order)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, collectionPath, filters, field to direction)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = db.listen(::snapshot, listener)

    private fun snapshot(): QuerySnapshot {
        var found = db.documents.entries
            .filter { (path, data) -> path.substringBeforeLast('/') == collectionPath && filters.all { it(data) } }
            .map { (path, data) -> DocumentSnapshot(DocumentReference(db, path), data) }
        // Documents lacking the field stay in the result and sort first, or last when descending,
        // whereas Cloud Firestore's orderBy leaves out documents without the field.
        order?.let { (field, direction) ->
            found = found.sortedWith { a, b -> compareValues(a.get(field) as Comparable<Any>?, b.get(field) as Comparable<Any>?) }
            if (direction == Direction.DESCENDING) found = found.reversed()
        }
        return QuerySnapshot(found)
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, private val path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val changes = mutableListOf<() -> Unit>()

    fun delete(document: DocumentReference) = apply { changes += document.deleting() }

    /**
     * Can be committed again, replaying its changes, whereas a Cloud Firestore WriteBatch throws
     * once commit has been called.
     */
    fun commit(): Task<Void> = db.write(changes)
}

class Transaction internal constructor() {
    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    internal val writes = mutableListOf<() -> Unit>()

    fun get(document: DocumentReference) = document.snapshot()

    fun update(document: DocumentReference, field: String, value: Any?) =
        apply { writes += document.updating(mapOf(field to value)) }
}

/** A write worked out from the field's value in the store at the time it applies. */
class FieldValue private constructor(private val union: List<Any?>) {
    /** Adds each element that the array doesn't hold yet, after the ones it holds. */
    internal fun applyTo(current: Any?): List<Any?> {
        val array = (current as? List<*>).orEmpty()
        return array + union.filter { it !in array }.distinct()
    }

    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = FieldValue(elements.map(::stored))
    }
}
