package com.dh.usdk.support.ualbum.loader.data

import com.dh.usdk.support.ualbum.loader.Type

/**
 * One item of the album: an image, a video or the camera cell. compressPath and the compress sizes
 * describe its cached thumbnail.
 */
class SourceData(val type: Type, val originPath: String, private val manager: SourceDataManager) {
    enum class LoadState { NONE, LOADING, SUCCESS, FAILED }

    /** The plain flag; setting it tells nobody. */
    @JvmField
    var checked = false

    /** Checking goes through the manager, which keeps the selection within its maxCount. */
    var isChecked: Boolean
        get() = checked
        set(value) = manager.setChecked(this, value)

    /** False while the selection is full and this item isn't in it. */
    val clickable: Boolean
        get() = checked || !manager.isFull()

    var modifyTime = 0L

    /** A video's length in seconds. */
    var duration = 0L
    var compressPath = ""
    var compressWidth = 0
    var compressHeight = 0
    var loadState = LoadState.NONE

    var onDataChangeListener: ((SourceData) -> Unit)? = null
    var onShowingAndStopListener: (() -> Unit)? = null
    var onNotifyClickStateChange: ((clickable: Boolean) -> Unit)? = null

    fun loadFinish(success: Boolean) {
        loadState = if (success) LoadState.SUCCESS else LoadState.FAILED
    }

    /** Forgets the load and the views of the last bind. */
    fun resetData() {
        loadState = LoadState.NONE
        onDataChangeListener = null
        onShowingAndStopListener = null
        onNotifyClickStateChange = null
    }

    /** Takes the thumbnail's description from the item that the cache holds for the same path. */
    fun copy(origin: SourceData) {
        compressPath = origin.compressPath
        compressWidth = origin.compressWidth
        compressHeight = origin.compressHeight
    }

    companion object {
        fun createCameraData(manager: SourceDataManager) = SourceData(Type.CAMERA, "", manager)
    }
}
