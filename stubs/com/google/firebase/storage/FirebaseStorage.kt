/*
 * Stand-in for Cloud Storage for Firebase, which no registry serves here: objects are files under
 * a local folder, set by the system property talritor.storage.dir (default
 * java.io.tmpdir/talritor-storage). Only the members that TalriTor calls.
 */
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val path: String) {
    fun child(childPath: String): StorageReference =
        StorageReference(listOf(path, childPath).filter { it.isNotEmpty() }.joinToString("/"))

    /** Copies the object into destination; the task fails when the object does not exist. */
    fun getFile(destination: File): Task<File> {
        val source = File(FirebaseStorage.root(), path)
        if (!source.isFile) return Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
        return runCatching { source.copyTo(destination, overwrite = true) }
            .fold({ Tasks.forResult(it) }, { Tasks.forException(it as Exception) })
    }
}

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        internal fun root() = File(
            System.getProperty("talritor.storage.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "talritor-storage").path
        )

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
