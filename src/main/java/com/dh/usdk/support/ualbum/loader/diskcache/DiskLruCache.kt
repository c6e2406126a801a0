package com.dh.usdk.support.ualbum.loader.diskcache

import android.content.Context
import com.dh.usdk.support.ualbum.common.md5
import java.io.File
import java.io.InputStream

/**
 * The thumbnails' disk cache: one file per key in the app's cache folder. A file's modification
 * time is its last use, and flush and close drop the least recently used files past maxSize.
 */
class DiskLruCache private constructor(private val directory: File, private val maxSize: Long) {
    var isClosed = false
        private set

    companion object {
        private const val MAX_SIZE = 50L * 1024 * 1024

        @JvmStatic
        fun open(context: Context): DiskLruCache {
            val directory = File(context.cacheDir, "ualbum")
            directory.mkdirs()
            return DiskLruCache(directory, MAX_SIZE)
        }
    }

    /** Where the thumbnail of the file at path is kept: its key is the md5 of the path. */
    fun getFileSavePathByOriginPath(path: String): String = File(directory, path.md5()).absolutePath

    @Synchronized
    fun saveFile(key: String, bytes: ByteArray) {
        check(!isClosed) { "cache is closed" }
        // Written aside first, so a reader never sees half a file.
        val temp = File(directory, "$key.tmp")
        temp.writeBytes(bytes)
        temp.renameTo(File(directory, key))
    }

    @Synchronized
    fun getFile(key: String): InputStream? {
        val file = File(directory, key)
        if (isClosed || !file.exists()) {
            return null
        }
        file.setLastModified(System.currentTimeMillis())
        return file.inputStream()
    }

    @Synchronized
    fun flush() {
        val files = directory.listFiles()?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        for (file in files) {
            if (size <= maxSize) {
                break
            }
            size -= file.length()
            file.delete()
        }
    }

    @Synchronized
    fun close() {
        flush()
        isClosed = true
    }
}
