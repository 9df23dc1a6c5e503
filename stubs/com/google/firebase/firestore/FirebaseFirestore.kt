// Stand-in for Cloud Firestore, which no registry serves: an in-memory document store with only the
// members the app calls. Documents live under slash paths ("chats/c1/messages/m1"); writes apply at
// once, their tasks complete on the main looper, and snapshot listeners fire there, at once and on
// every change of what they watch.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestore private constructor() {
    internal val documents = sortedMapOf<String, Map<String, Any?>>()
    private val watchers = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    /** Runs the function at once; its writes apply together when it returns, or none do. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = try {
        // Runs the function exactly once on the calling thread, whereas Cloud Firestore runs it
        // off the main thread and may retry it.
        val transaction = Transaction()
        val result = function.apply(transaction)
        write(transaction.writes).exception?.let { throw it }
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Applies the changes together: when one fails, the store is put back as it was. */
    internal fun write(changes: List<() -> Unit>): Task<Void> {
        val before = HashMap(documents)
        return try {
            changes.forEach { it() }
            Tasks.forResult<Void>(null)
        } catch (e: FirebaseFirestoreException) {
            documents.clear()
            documents.putAll(before)
            Tasks.forException(e)
        } finally {
            watchers.toList().forEach { main.post(it) }
        }
    }

    internal fun <T> listen(read: () -> T, listener: EventListener<T>): ListenerRegistration {
        var last: Any? = Unit
        lateinit var watcher: () -> Unit
        watcher = {
            val now = read()
            if (watcher in watchers && now != last) {
                last = now
                // The listener only ever gets a value with a null error, whereas Cloud Firestore
                // can pass a FirebaseFirestoreException and then stop the listener.
                listener.onEvent(now, null)
            }
        }
        watchers += watcher
        main.post(watcher)
        return ListenerRegistration { watchers -= watcher }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

/** Reads a dotted field path ("settings.isDarkMode") out of a document's data. */
internal fun Map<String, Any?>.field(path: String): Any? =
    path.split('.').fold(this as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }

/** Stores plain copies, whole numbers as Long, as the real store hands them back. */
internal fun stored(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key as String to stored(it.value) }
    is List<*> -> value.map(::stored)
    is Int -> value.toLong()
    else -> value
}
