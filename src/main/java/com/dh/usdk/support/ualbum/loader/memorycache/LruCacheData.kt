/*
 * Pairs a cached bitmap with the source data it was loaded from, which may be absent.
 */
package com.dh.usdk.support.ualbum.loader.memorycache

import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.loader.data.SourceData

data class LruCacheData(val bitmap: Bitmap,val sourceData: SourceData?)
