/*
 * Connects a WebView file-chooser request to the UAlbum picker. openAlbum keeps the WebView's
 * ValueCallback, initialises UAlbum and opens it if init succeeds, then returns the chosen items'
 * origin paths as Uris. At most one callback is held at a time, and each path through the code
 * ends by delivering a value or null and then clearing it. The WebView waits for onReceiveValue
 * before it will show another chooser.
 */
package com.dh.usdk.function.webview.bridge

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback

import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.support.ualbum.UAlbum
import com.dh.usdk.support.ualbum.UAlbumConfig

import java.util.Arrays

class FileChooserBridge(val activity: Activity,private val modules: IWebViewModules){
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private val mUAlbum:UAlbum = UAlbum()

    fun openAlbum(maxCount: Int, valueCallback: ValueCallback<Array<Uri>>?){
        //上次文件选择器未选择是否做关闭处理
        mFilePathCallback?.onReceiveValue(null)
        // An earlier chooser that is still pending is answered with null first, so its callback is
        // not left waiting.
        mFilePathCallback = valueCallback

        //打开文件选择器
        val config = if(maxCount != -1){
            // A maxCount of -1 leaves out the second argument, so no explicit count limit is
            // passed.
            UAlbumConfig(1, maxCount)
        }else{
            UAlbumConfig(1)
        }

        mUAlbum.init(activity, config
        ) {
            if (it) {
                mUAlbum.open(activity) { data, _ ->
                    if (data != null) {
                        // A failed init and a null result both end in the same null delivery.
                        upload(data.map { Uri.parse(it.originPath) })
                    } else {
                        releaseFileChooser(null)
                    }
                }
            } else {
                releaseFileChooser(null)
            }
        }
    }

    private fun isNeedPartition():Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q)
    }

    private fun upload(uriList:List<Uri>){
        LogWebUtils.i("upload ....")
        // ValueCallback expects Array<Uri>, so the list is copied into an array of the same order
        // and size.
        val uriListTmp = Array(uriList.size){
            uriList[it]
        }
        val result = Arrays.toString(uriListTmp)
        LogWebUtils.d("result==$result")
        mFilePathCallback?.onReceiveValue(uriListTmp)
        // The callback is cleared so that a later openAlbum or release does not answer it a second
        // time.
        mFilePathCallback = null
    }

    private fun releaseFileChooser(uri: Uri?) {
        // Delivering null tells the WebView that the choice was cancelled.
        mFilePathCallback?.onReceiveValue(null)
        mFilePathCallback = null
    }
}
