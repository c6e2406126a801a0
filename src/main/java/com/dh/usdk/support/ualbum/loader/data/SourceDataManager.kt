package com.dh.usdk.support.ualbum.loader.data

/**
 * The album's items. At most maxCount of them are checked; when the selection fills up or has room
 * again, each unchecked item is told whether it can be clicked.
 */
class SourceDataManager(private val maxCount: Int) : ArrayList<SourceData>() {

    fun isFull() = count { it.checked } >= maxCount

    fun setChecked(data: SourceData, value: Boolean) {
        if (data.checked == value) {
            return
        }
        val wasFull = isFull()
        if (value && wasFull) {
            // Refused: the item's views show it unchecked again.
            data.onDataChangeListener?.invoke(data)
            return
        }
        data.checked = value
        if (wasFull != isFull()) {
            for (item in this) {
                if (!item.checked) {
                    item.onNotifyClickStateChange?.invoke(item.clickable)
                }
            }
        }
    }

    /** Scrolling stopped on first..last: the items there whose load failed load again. */
    fun notifyListStopMessage(first: Int, last: Int) {
        for (i in maxOf(first, 0)..minOf(last, size - 1)) {
            val item = get(i)
            if (item.loadState == SourceData.LoadState.FAILED) {
                item.onShowingAndStopListener?.invoke()
            }
        }
    }
}
