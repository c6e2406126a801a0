package com.dh.usdk.support.ualbum.loader

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.dh.usdk.support.ualbum.common.getFailedBitmap
import com.dh.usdk.support.ualbum.common.mMainHandler
import com.dh.usdk.support.ualbum.common.zoomImage
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.loader.memorycache.LruCacheData
import com.dh.usdk.support.ualbum.view.LoadData
import java.util.concurrent.LinkedBlockingDeque

/**
 * Loads the album's items and thumbnails off the main thread and answers on it.
 */
class AlbumLoaderManager private constructor() {
    private object Holder {
        val holder = AlbumLoaderManager()
    }

    companion object {
        /** The what of the camera's photo, which is read from its file at once. */
        const val CAMERA_WHAT = -2

        @JvmField
        val instance = Holder.holder

        @JvmStatic
        fun getInstance() = instance

        private fun looper(name: String): Looper = HandlerThread(name).apply { start() }.looper
    }

    /** Loads waiting for their original file, newest first; closing the album drops them. */
    val originTasksQueue = LinkedBlockingDeque<LoadData>()

    /**
     * A LoadData's thumbnail from the memory cache, else the disk cache; null when neither has it.
     * The camera's photo (CAMERA_WHAT) is decoded from its file and kept on disk.
     */
    val mWorkHandler: Handler = object : Handler(looper("ualbum_work")) {
        override fun handleMessage(msg: Message) {
            val loadData = msg.obj as? LoadData ?: return
            val bitmap = if (msg.what == CAMERA_WHAT) {
                loadOrigin(loadData, false)
            } else {
                AlbumLoadUtils.loadBitmap(loadData)
            }
            answer(loadData, bitmap)
        }
    }

    /** A LoadData's thumbnail from its original file, kept in both caches. */
    val mLoadOriginWorkHandler: Handler = object : Handler(looper("ualbum_origin")) {
        override fun handleMessage(msg: Message) {
            val loadData = msg.obj as? LoadData ?: return
            originTasksQueue.addFirst(loadData)
            post {
                originTasksQueue.pollFirst()?.let {
                    // A file that can't be read shows as failed rather than being asked for again.
                    answer(it, loadOrigin(it, true) ?: getFailedBitmap(it.context))
                }
            }
        }
    }

    /** Reads the images and videos that type names, newest first, and answers on the main thread. */
    fun getAllImagePath(activity: Activity, type: Int, maxCount: Int, callback: (SourceDataManager) -> Unit) {
        mWorkHandler.post {
            val data = AlbumLoadUtils.startLoad(activity, type, maxCount)
            mMainHandler.post { callback(data) }
        }
    }

    private fun loadOrigin(loadData: LoadData, toMemory: Boolean): Bitmap? {
        val sourceData = loadData.sourceData
        val bitmap = if (sourceData?.type == Type.AUDIO) {
            AlbumLoadUtils.videoThumbBitmap(loadData)
        } else {
            AlbumLoadUtils.imageCompress(loadData)?.zoomImage(loadData.width)
        } ?: return null
        AlbumLoadUtils.saveBitmapByDiskLruCache(loadData.context, loadData.path, bitmap)
        sourceData?.apply {
            compressPath = AlbumLoadUtils.getDiskLruCache(loadData.context)
                ?.getFileSavePathByOriginPath(loadData.path) ?: ""
            compressWidth = bitmap.width
            compressHeight = bitmap.height
        }
        if (toMemory) {
            AlbumLoadUtils.lruCache.add(loadData.path, LruCacheData(bitmap, sourceData))
        }
        return bitmap
    }

    /** An interrupted load answers nothing: its view shows another item by now. */
    private fun answer(loadData: LoadData, bitmap: Bitmap?) {
        if (!loadData.isInterrupt) {
            mMainHandler.post { loadData.callback(bitmap, loadData) }
        }
    }
}
