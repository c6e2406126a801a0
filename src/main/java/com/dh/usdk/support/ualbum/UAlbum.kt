/*
 * Wraps an image picker. init asks for the storage permission with a custom rationale, then loads
 * image paths through AlbumLoaderManager and caches them. open clears earlier selections, may
 * prepend a camera entry and shows the list in a UAlbumDialog. open returns null data until a
 * successful init has set sourceData. The config stored by init is used by later open calls and is
 * the default for the next init.
 */
package com.dh.usdk.support.ualbum

import android.Manifest
import android.app.Activity
import com.dh.usdk.support.ualbum.common.getAppName
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dh.usdk.support.upermission.PermissionReason
import com.dh.usdk.support.upermission.UPermission

/*** 相册列表 */
class UAlbum {
    /**
     * Default config used when init is called without one; it is replaced only after the
     * permission is granted.
     */
    private var config = UAlbumConfig(273)
    private var sourceData: SourceDataManager? = null

    /*** @param config 配置*/
    @JvmOverloads
    fun init(activity: Activity, config: UAlbumConfig = this.config, callback: (Boolean) -> Unit) {
        val permission = UPermission()
        permission.permissionReason = PermissionReason(
            activity.getString(R.string.dh_album_permission_forward_title),
            activity.getString(R.string.dh_album_permission_forward_content),
            activity.getString(R.string.dh_album_permission_forward_cancel),
            activity.getString(R.string.dh_album_permission_forward_ensure)
        )
        permission.title = activity.getString(R.string.dh_album_permission_title)
        permission.msg = String.format(
            activity.getString(R.string.dh_album_permission_prompt),
            activity.getAppName() ?: ""
        )
        permission.cancelText = activity.getString(R.string.dh_album_permission_cancel)
        permission.ensureText = activity.getString(R.string.dh_album_permission_ensure)
        permission.request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            // The callback reports true only after the loader delivers data; a denied permission
            // reports false without loading.
            if (it) {
                this.config = config
                AlbumLoaderManager.getInstance()
                    .getAllImagePath(activity, config.type, config.maxCount) {
                        this.sourceData = it
                        callback.invoke(true)
                    }
            } else {
                callback.invoke(false)
            }
        }
    }

    /**
     * 打开相册
     * @param activity 当前Activity
     * @param callback 1、选中的图片。2、true:Activity发生了生命周期的改变可能被销毁；false:正常状态
     */
    fun open(activity: Activity, callback: (data: List<SourceData>?, isDestroy: Boolean) -> Unit) {
        // The local copy lets the smart cast hold on the mutable property; with no loaded data the
        // callback gets null and false.
        val sourceData = sourceData
        if (sourceData == null) {
            callback(null, false)
            return
        }
        // Clears selections left from an earlier dialog, since the same list is reused across open
        // calls.
        for (item in sourceData) {
            item.checked = false
        }
        // 支持拍照时在首位插入相机项
        if ((config.type and Type.CAMERA.value) == Type.CAMERA.value &&
            sourceData.size > 0 && sourceData[0].type != Type.CAMERA
        ) {
            // type is checked as bit flags; the first-entry check keeps repeated open calls from
            // inserting a second camera item, and an empty list gets none.
            sourceData.add(0, SourceData.createCameraData(sourceData))
        }

        val dialog = UAlbumDialog(sourceData, activity, callback)
        dialog.show()
    }

    /*** 暂停 */
    fun onPause() {
        AlbumLoadUtils.onPause()
    }

    /*** 销毁 */
    fun onDestroy() {
        AlbumLoadUtils.onDestroy()
    }
}
