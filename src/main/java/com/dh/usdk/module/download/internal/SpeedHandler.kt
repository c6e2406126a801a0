/*
 * Refreshes a download progress notification once a second on its own background looper thread.
 * The companion keeps one lazily created instance. Its addId marks the loop started and queues
 * ADD_ID before SPEED_SHOW, and the looper handles messages in order, so the notification id is
 * stored before the first refresh. Each SPEED_SHOW tick reads lengths and speed from
 * DownloadManager, updates the notification and re-posts itself. finish clears isStart, so the
 * next tick ends the loop, and it queues FINISH to remove the notification.
 */
package com.dh.usdk.module.download.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.module.download.DownloadManager
import com.dh.usdk.module.download.NotificationModule
import com.dh.usdk.module.download.R

/**
 * 计算下载速度处理handler
 *
 */
internal class SpeedHandler {

    /**
     * It is written on the caller's thread and read on the handler thread, hence volatile, and
     * every tick checks it.
     */
    @Volatile private var isStart = false
    private var currentShowId: Int? = null
    private lateinit var mHandler: Handler

    init {
        val handlerThread = HandlerThread("udownload_speed_thread")
        handlerThread.start()

        mHandler = Handler(handlerThread.looper, Handler.Callback {
            when (it.what) {
                SPEED_SHOW -> {
                    LogUtils.d("show")
                    // When the loop is stopped it returns without re-posting, and this is where
                    // the repeating tick ends.
                    if (!isStart) {
                        return@Callback true
                    }

                    currentShowId?.let {
                        // For example, 515 of 2000 bytes gives 25.75. The text shows "25.75%" and
                        // the progress bar receives the truncated Int 25.
                        val progress = getProgress()

                        val progressContent = String.format(
                            UsdkInfoManager.instance.activity.getString(
                                R.string.udownload_progress_content),
                            "${decimalFormat.format(progress)}%",
                            getFormatSpeed(DownloadManager.speed ?: 0L)
                        )
                        NotificationModule.updateProgress(UsdkInfoManager.instance.activity.applicationContext,
                            it, progress.toInt(), progressContent)
                    }

                    // The tick is re-posted even when no id has been set yet, so the loop keeps
                    // running until an id arrives.
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, it.what), DELAY_TIME)
                }
                ADD_ID -> {
                    // The id arrives boxed in obj and is turned back into an Int through its
                    // string form.
                    currentShowId = it.obj.toString().toInt()
                }
                FINISH -> {
                    currentShowId?.let {
                        NotificationModule.removeNotification(it)
                    }
                }
            }

            false
        })
    }

    fun addId(id: Int) {
        isStart = true
        mHandler.sendMessage(Message.obtain(mHandler, ADD_ID, id))
    }

    fun speedShow() {
        mHandler.sendMessage(Message.obtain(mHandler, SPEED_SHOW))
    }

    fun finish() {
        isStart = false
        mHandler.sendMessage(Message.obtain(mHandler, FINISH))
    }

    private fun getProgress(): Float {
        val currentLength = DownloadManager.currentLength ?: 0
        val totalLength = DownloadManager.totalLength ?: 0
        // A zero or missing length yields 0 rather than dividing by a zero total.
        return if (currentLength == 0L || totalLength == 0L) {
            0.0f
        } else {
            currentLength * 100f / totalLength
        }
    }

    companion object {
        const val SPEED_SHOW = 0x100
        const val ADD_ID = 0x101
        const val FINISH = 0x102
        const val DELAY_TIME = 1000L

        var speedHandler: SpeedHandler? = null
        fun addId(id: Int) {
            initSpeedHandlerIfNeeded()
            speedHandler?.apply {
                addId(id)
                speedShow()
            }
        }
        fun finish() {
            speedHandler?.apply {
                this.finish()
            }
        }

        private fun initSpeedHandlerIfNeeded() {
            if (speedHandler == null) {
                speedHandler = SpeedHandler()
            }
        }
    }
}
