/*
 * Keeps decoded bitmaps with their source data in memory, keyed by path, and evicts the least
 * recently used entries once their total size in KB exceeds the capacity.
 */
package com.dh.usdk.support.ualbum.loader.memorycache

import android.util.LruCache

class BitmapLruCache {

    companion object{
        fun create() : BitmapLruCache{
            return BitmapLruCache()
        }
    }

    // 缓存容量为最大内存的十分之一，以KB为单位
    private val cache = object : LruCache<String, LruCacheData>(((Runtime.getRuntime()
            .maxMemory() / 1024) / 10).toInt()) {
        // Entries are weighed in KB to match the capacity's unit, so a 2048 KB bitmap uses 2048 of
        // the budget.
        override fun sizeOf(key: String, value: LruCacheData): Int {
            return value.bitmap.byteCount / 1024
        }
    }

    fun add(pathName: String, data: LruCacheData) {
        // If the path is already cached, the existing entry is kept and the new data is dropped.
        if (cache.get(pathName) == null) {
            cache.put(pathName, data)
        }
    }

    fun getCache(pathName: String): LruCacheData? {
        return cache.get(pathName)
    }
}
