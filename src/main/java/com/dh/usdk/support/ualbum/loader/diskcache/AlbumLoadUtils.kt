/*
 * Queries MediaStore for pictures and videos into a SourceDataManager sorted newest first, then
 * builds thumbnail bitmaps for those entries through a two-level cache. loadBitmap checks the
 * in-memory lruCache by path, then the disk cache. When both miss, imageCompress (a two-pass
 * sampled decode) or videoThumbBitmap (a frame grab) builds the bitmap, and
 * saveBitmapByDiskLruCache can store it as WEBP under the md5 of the path. On API levels above P
 * every path is a content URI string built from the row _ID, otherwise a file path from the DATA
 * column, and each decoder branches the same way. The disk cache is opened lazily by
 * getDiskLruCache, flushed by onPause and closed by onDestroy, after which the next access reopens
 * it.
 */
package com.dh.usdk.support.ualbum.loader.diskcache

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log

import com.dh.usdk.support.ualbum.common.fileExist
import com.dh.usdk.support.ualbum.common.md5
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.memorycache.BitmapLruCache
import com.dh.usdk.support.ualbum.view.LoadData

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections

import kotlin.jvm.JvmStatic

object AlbumLoadUtils {
    /**
     * Opened lazily by initDiskLruCacheIfNeeded and still null if opening throws, so callers of
     * getDiskLruCache must handle null.
     */
    private var diskLruCache: DiskLruCache? = null
    private const val TAG = "ualbum"
    /**
     * Memory cache looked up by origin path in loadBitmap; its entries carry the bitmap and
     * optionally the SourceData it was made for.
     */
    val lruCache: BitmapLruCache = BitmapLruCache.create()

    /**
     * 开启图片加载
     *
     * @param type 加载类型，1 为图片，0x10 为视频
     * @param maxCount
     */
    fun startLoad(
        context: Context,
        type: Int,
        maxCount: Int
    ): SourceDataManager {
        val resultData = SourceDataManager(maxCount)
        // type is tested as a bit mask, so one call can load both kinds; picture rows are appended
        // before the Type.AUDIO rows, and the sort below interleaves them.
        if (type and Type.PIC.value == Type.PIC.value) {
            picLoad(context, resultData)
        }
        if (type and Type.AUDIO.value == Type.AUDIO.value) {
            videoLoad(context, resultData)
        }
        // 按照修改时间排序
        Collections.sort(resultData) { p1, p2->
            if (p1.modifyTime > p2.modifyTime) {
                -1
            } else if (p1.modifyTime == p2.modifyTime) {
                // Returning 0 for equal times keeps those entries in insertion order, because
                // Collections.sort is stable; otherwise larger modifyTime comes first.
                0
            } else {
                1
            }
        }
        return resultData
    }

    /**
     * 加载视频
     * Android Q 以上使用 content uri 作为路径
     */
    @SuppressLint("InlinedApi")
    private fun videoLoad(context: Context, resultData: SourceDataManager) {
        // Any failure in the video query is printed and swallowed, leaving resultData with
        // whatever rows were added before it.
        try {
            val URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED
            )

            // Ten placeholders match the ten MIME strings in selectionArgs one to one, so adding a
            // type means extending both.
            val selection =
                "mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=?"
            val selectionArgs = arrayOf(
                "video/mp4", "video/3gp", "video/avi", "video/rmvb",
                "video/vob", "video/flv", "video/mkv", "video/mov", "video/mpg",
                "video/webm"
            )


            val sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC "
            val cursor =
                context.contentResolver.query(URI, projection, selection, selectionArgs, sortOrder)
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val id: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                    // On API levels above P the path is the item content URI (EXTERNAL_CONTENT_URI
                    // plus the _ID), which the decoders later open through ContentResolver.
                    val path: String? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id.toString()).build()
                        uri.toString()
                    } else {
                        cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                    }
                    // DURATION is in milliseconds and is divided by 1000 below, so 125400 ms
                    // becomes 125 seconds, with the fraction dropped by integer division.
                    val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                    // DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds, the unit
                    // modifyTime is sorted by.
                    val modifyTime: Long =
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) * 1000
                    // Only file paths are checked for existence; content URIs on newer API levels
                    // are accepted as built.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || (path != null && path.fileExist())) {
                        val data = SourceData(Type.AUDIO, path ?: "", resultData)
                        data.modifyTime = modifyTime
                        data.duration = duration / 1000
                        resultData.add(data)
                    }
                }
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 加载图片
     */
    private fun picLoad(context: Context, resultData: SourceDataManager) {
        // Unlike videoLoad there is no catch here, so a query exception propagates out of
        // startLoad.
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA
        )

        // Three MIME placeholders, one per entry in selectionArgs.
        val selection =
            MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?"
        val selectionArgs = arrayOf("image/jpeg", "image/jpg", "image/png")
        val sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc"
        val cursor =
            context.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val dataColumn: Int =
                    cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val idColumn: Int =
                    cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val modifyTime: Long =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000
                // Same split as videoLoad: content URIs are added without an existence check,
                // while DATA paths missing on disk are dropped.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    val itemUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(cursor.getInt(idColumn).toString()).build()
                    val path: String = itemUri.toString()
                    val data = SourceData(Type.PIC, path, resultData)
                    data.modifyTime = modifyTime
                    resultData.add(data)
                } else {
                    val path: String = cursor.getString(dataColumn)
                    if (path.fileExist()) {
                        val data = SourceData(Type.PIC, path, resultData)
                        data.modifyTime = modifyTime
                        resultData.add(data)
                    }
                }
            }
            cursor.close()
        }
    }

    /**
     * 先从缓存中获取图片
     */
    @JvmStatic
    fun loadBitmap(loadData: LoadData, byLruCache: Boolean = true): Bitmap? {
        // Passing byLruCache = false skips the memory cache and goes straight to disk.
        if (byLruCache) {
            // 读取 lru cache 里的数据
            val lruCacheData = lruCache.getCache(loadData.path)
            // A recycled cached bitmap is treated as a miss, so the disk cache is consulted
            // instead.
            if (lruCacheData != null && !lruCacheData.bitmap.isRecycled) {
                Log.d(TAG, "在 lruCacheBitmap 中找到了 ${loadData.path}")
                // Hands the cached SourceData to the caller's copy(); this is skipped when either
                // side is null.
                lruCacheData.sourceData?.let { origin ->
                    loadData.sourceData?.copy(origin)
                }
                return lruCacheData.bitmap
            }
        }
        // The interrupt flag is checked only after the memory lookup, so a cancelled load can
        // still get a memory hit but never reads disk.
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }
        val diskLruCacheData = getDiskLruCacheData(loadData.context, loadData.path)
        if (diskLruCacheData != null) {
            Log.d(TAG, "在 DiskLruCacheBitmap 中找到了 ${loadData.path}")
            // compressPath becomes the disk cache file location for this origin path, or an empty
            // string when the cache can't be opened or gives no path.
            loadData.sourceData?.apply {
                this.compressPath =
                    getDiskLruCache(loadData.context)?.getFileSavePathByOriginPath(loadData.path)
                        ?: ""
                this.compressWidth = diskLruCacheData.width
                this.compressHeight = diskLruCacheData.height
            }
            return diskLruCacheData
        }
        // null means neither cache holds the path; producing and caching a fresh bitmap is left to
        // the caller.
        return null
    }

    /**
     * 压缩图片
     */
    fun imageCompress(loadData: LoadData): Bitmap? {
        // 第一次读取图片看图片的宽高，而不去真正的解码图片
        val option = BitmapFactory.Options()
        // With inJustDecodeBounds the first pass only fills outWidth and outHeight and returns no
        // bitmap, so the full image is never held just to measure it.
        option.inJustDecodeBounds = true
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and keeps no alpha channel.
        option.inPreferredConfig = Bitmap.Config.RGB_565
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }

        val beginTime = System.currentTimeMillis()
        Log.d(
            TAG,
            "第一次 decode $loadData , ${loadData.path} , ${loadData.isInterrupt} ， ${System.currentTimeMillis()} ," + Thread.currentThread()
        )
        decodeBitmapFromImagePath(loadData.context, loadData.path, option)
        Log.d(
            TAG,
            "第一次 decode 结束，需要压缩  $loadData , ${loadData.path} , ${loadData.isInterrupt} ， ${System.currentTimeMillis()} ," + Thread.currentThread()
        )
        val height = option.outHeight
        val width = option.outWidth

        // Turns the bounds into the sample factor: a 4000x3000 photo gets 4 and decodes at about
        // 1000x750.
        val size = computeSize(height, width)
        Log.d(TAG, "option size $size")
        option.inSampleSize = size
        // Must be reset before the second pass; otherwise it would again return only bounds and no
        // bitmap.
        option.inJustDecodeBounds = false
        // Checked between passes so a cancelled request skips the costly full decode; there is no
        // check after it.
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }

        Log.d(
            TAG,
            "第二次 decode $loadData , ${loadData.path} , ${loadData.isInterrupt}" +
                    " , 费时 ${(System.currentTimeMillis() - beginTime)} , ${System.currentTimeMillis()}"
        )
        val compressBitmap = decodeBitmapFromImagePath(loadData.context, loadData.path, option)
        Log.d(
            TAG,
            "decode完了，费时 ${(System.currentTimeMillis() - beginTime)}  ， ${System.currentTimeMillis()}"
        )
        // The recorded sizes are those of the sampled bitmap, not the original image.
        if (compressBitmap != null) {
            loadData.sourceData?.apply {
                this.compressWidth = compressBitmap.width
                this.compressHeight = compressBitmap.height
            }
        }
        return compressBitmap
    }

    /**
     * 按路径解码图片，Android Q 以上路径为 content uri
     */
    private fun decodeBitmapFromImagePath(
        context: Context,
        path: String,
        option: BitmapFactory.Options
    ): Bitmap? {
        var ips: ParcelFileDescriptor? = null
        var bitmap: Bitmap? = null
        // Locks on the path String object, so only callers passing the same instance are
        // serialized; saveBitmapByDiskLruCache takes the same kind of lock.
        synchronized(path) {
            // Here path must parse as a content URI; a failed open or decode is printed and yields
            // null.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                try {
                    val uri = Uri.parse(path)
                    ips = context.contentResolver.openFileDescriptor(uri, "r")
                    ips?.let {
                        bitmap = BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, option)
                        it.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return bitmap
            }
            // decodeFile returns null instead of throwing for an unreadable file; in bounds-only
            // mode both branches return null and only fill option.
            return BitmapFactory.decodeFile(path, option)
        }
    }


    private fun computeSize(srcHeight: Int, srcWidth: Int): Int {
        var height = srcHeight
        var width = srcWidth
        var size = 1
        // Odd sides are rounded up to even before the ratio is taken; because the test is % 2 ==
        // 1, negative values stay unchanged.
        if (width % 2 == 1) {
            width += 1
        }
        if (height % 2 == 1) {
            height += 1
        }
        val maxSide = if (height > width) height else width
        val minSide = if (height > width) width else height
        // scale is short side over long side, so a 1920x1080 image gives exactly 0.5625 and falls
        // into the middle branch.
        val scale = minSide / maxSide.toFloat()
        // Near-square images: 1000x1200 gets 2, 3000x4000 (scale 0.75) gets 4, 6000x8000 gets 8,
        // and above 10239 the factor is maxSide/640, e.g. 12800 gives 20.
        if (scale <= 1 && scale > 0.5625) {
            size = if (maxSide < 1664) {
                2
            } else if (maxSide < 4990) {
                4
            } else if (maxSide in 4990..10239) {
                8
            } else {
                maxSide / 640
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            size = if (maxSide / 640 == 0) {
                1
            } else {
                maxSide / 640
            }
        } else {
            // Long, thin images: 1000x3000 has scale about 0.333, so 640/scale is about 1920 and
            // 3000/1920 ≈ 1.56, rounded up to 2.
            size = Math.ceil(maxSide / (640.0 / scale)).toInt()
        }
        return size
    }

    /**
     * 获取视频封面
     */
    fun videoThumbBitmap(loadData: LoadData): Bitmap? {
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        var bitmap: Bitmap? = null
        // Time 0 with OPTION_NEXT_SYNC takes the first sync frame at or after the start of the
        // video.
        val time = 0L
        try {
            Log.d(
                TAG,
                "第一次 decode 视频 $loadData , ${loadData.path} , ${loadData.isInterrupt}"
            )
            mediaMetadataRetriever = MediaMetadataRetriever()
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                val uri: Uri = Uri.parse(loadData.path)
                // use closes the descriptor also when the video can't be read.
                loadData.context.contentResolver.openFileDescriptor(uri, "r")?.use { ips ->
                    mediaMetadataRetriever.setDataSource(ips.fileDescriptor)
                    // getScaledFrameAtTime fits the frame inside loadData.width on both axes while
                    // keeping its aspect ratio.
                    bitmap = mediaMetadataRetriever.getScaledFrameAtTime(
                        time, MediaMetadataRetriever.OPTION_NEXT_SYNC, loadData.width, loadData.width
                    )
                }
            } else {
                mediaMetadataRetriever.setDataSource(loadData.path)
                bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    mediaMetadataRetriever.getScaledFrameAtTime(
                        time, MediaMetadataRetriever.OPTION_NEXT_SYNC, loadData.width, loadData.width
                    )
                } else {
                    // Before O_MR1 the scaled variant isn't available, so the full-size frame is
                    // returned.
                    mediaMetadataRetriever.frameAtTime
                }
            }
            Log.d(
                TAG,
                "第二次 decode 视频 $loadData , ${loadData.path} , ${loadData.isInterrupt}"
            )
            // The interrupt is checked only after decoding; the frame is then dropped and null
            // returned, while finally still releases the retriever.
            if (bitmap != null) {
                if (loadData.isInterrupt) {
                    Log.d(TAG, "${loadData.path} 被拦截了")
                    return null
                }
            }
            if (bitmap != null) {
                loadData.sourceData?.apply {
                    // compressPath is set to the disk cache location for this path, although this
                    // method doesn't write that file itself.
                    this.compressPath =
                        getDiskLruCache(loadData.context)?.getFileSavePathByOriginPath(loadData.path)
                            ?: ""
                    this.compressWidth = bitmap.width
                    this.compressHeight = bitmap.height
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on every exit, including the early null return and caught exceptions.
            mediaMetadataRetriever?.release()
        }
        return bitmap
    }

    /**
     * Center-crops to width by height rather than resizing: 300x200 cropped to 200x200 gives
     * offsets 50 and 0 and keeps columns 50 to 249.
     */
    fun scaleBitmap(
        bitmap: Bitmap?,
        width: Int,
        height: Int,
        isRecycle: Boolean = true
    ): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val originHeight = bitmap.height
        val originWidth = bitmap.width
        if (originWidth == width && originHeight == height) {
            return bitmap
        }

        val offsetWidth = (originWidth - width) / 2
        val offsetHeight = (originHeight - height) / 2
        // Offsets use integer division, so a one-pixel difference (201x200 to 200x200) rounds both
        // to 0 and the original is returned uncropped.
        if (offsetWidth == 0 && offsetHeight == 0) {
            return bitmap
        }
        var scaledBitmap: Bitmap? = null
        try {
            scaledBitmap = Bitmap.createBitmap(
                bitmap,
                offsetWidth,
                offsetHeight,
                width,
                height
            )
        } catch (e: OutOfMemoryError) {
        }
        // If createBitmap ran out of memory, the original bitmap is returned untouched.
        if (scaledBitmap == null) scaledBitmap = bitmap
        // The source is recycled only when a distinct bitmap came back; createBitmap can return
        // the same instance, which must stay usable.
        if (isRecycle && scaledBitmap != bitmap) {
            try {
                bitmap.recycle()
            } catch (t: OutOfMemoryError) {

            }
        }
        return scaledBitmap
    }

    fun getDiskLruCache(context: Context): DiskLruCache? {
        // Reopens the cache after onDestroy closed it, so a closed cache is never handed out while
        // opening succeeds.
        initDiskLruCacheIfNeeded(context)
        return diskLruCache
    }

    @Synchronized
    private fun initDiskLruCacheIfNeeded(context: Context) {
        // @Synchronized locks on the object, and the check runs inside the lock, so concurrent
        // callers open the cache only once.
        if (diskLruCache == null || diskLruCache!!.isClosed) {
            try {
                // A failed open is swallowed and leaves the field as it was: null, or the closed
                // instance.
                diskLruCache = DiskLruCache.open(context)
            } catch (e: Exception) {

            }
        }
    }

    fun onPause() {
        try {
            if (diskLruCache != null && !diskLruCache!!.isClosed) {
                diskLruCache?.flush()
            }
        } catch (t: Exception) {

        }
    }

    fun onDestroy() {
        try {
            if (diskLruCache != null && !diskLruCache!!.isClosed) {
                // After closing, the next getDiskLruCache call sees isClosed and opens a fresh
                // instance.
                diskLruCache?.close()
            }
        } catch (t: Exception) {

        }
    }

    fun saveBitmapByDiskLruCache(context: Context, path: String, bitmap: Bitmap) {
        // Uses the same per-path String lock as decodeBitmapFromImagePath.
        synchronized(path) {
            if (bitmap.isRecycled) {
                return
            }
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Encodes to WEBP at quality 75 fully in memory before saveFile writes it under the
            // md5 of the origin path.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 75, byteArrayOutputStream)
            getDiskLruCache(context)?.saveFile(
                path.md5(),
                byteArrayOutputStream.toByteArray()
            )
        }
    }

    private fun getDiskLruCacheData(context: Context, path: String): Bitmap? {
        // The file is located through getFileSavePathByOriginPath but read through
        // getFile(path.md5()), the key saveBitmapByDiskLruCache writes under.
        getDiskLruCache(context)?.let {
            if (File(
                    it.getFileSavePathByOriginPath(path) ?: return null
                ).exists()
            ) {
                val inputStream = it.getFile(path.md5()) ?: return null
                // decodeStream returns null for data it can't decode, so an unreadable entry
                // counts as a miss.
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                return bitmap
            } else {
                return null
            }
        }
        return null
    }

}
