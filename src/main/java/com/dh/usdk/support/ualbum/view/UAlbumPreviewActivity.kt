/*
 * Reads img_path, checked and an optional orientation from the launching intent in onCreate,
 * decodes the image on the album loader's work thread, and reports back from finish, so every way
 * of closing (the back view's click or any other call to finish) carries the checkbox's current
 * state.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.common.mMainHandler
import com.dh.usdk.support.ualbum.common.onClick
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils

/**
 * Shows the image at img_path and lets the user check it; answers img_path and checked with
 * RESULT_CODE when it closes.
 */
class UAlbumPreviewActivity : Activity() {
    companion object {
        const val RESULT_CODE = 200
    }

    private var path = ""
    private var checkBox: CheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no orientation extra the current requestedOrientation is its own default, so
        // nothing changes.
        requestedOrientation = intent.getIntExtra("orientation", requestedOrientation)
        setContentView(R.layout.ualbum_preview)
        path = intent.getStringExtra("img_path") ?: ""
        // The checkbox starts from the caller's checked extra, false when absent.
        checkBox = findViewById<CheckBox>(R.id.preview_checkbox)!!.apply {
            isChecked = intent.getBooleanExtra("checked", false)
        }
        findViewById<View>(R.id.preview_back)!!.onClick { finish() }
        val imageView = findViewById<ImageView>(R.id.preview_img)!!
        // The decode runs on the shared ualbum_work thread, so it waits behind any queued
        // thumbnail loads, and the bitmap is set through the main handler because views are
        // touched only there.
        AlbumLoaderManager.getInstance().mWorkHandler.post {
            // The callback is empty because the bitmap is used directly below; if imageCompress
            // returns null, setImageBitmap(null) just leaves the view empty.
            val bitmap = AlbumLoadUtils.imageCompress(LoadData(path, 0, this, 0, null) { _, _ -> })
            mMainHandler.post { imageView.setImageBitmap(bitmap) }
        }
    }

    override fun finish() {
        // The result is set before super.finish so it reaches the caller; if checkBox was never
        // set, checked is sent as false.
        setResult(
            RESULT_CODE,
            Intent().putExtra("img_path", path).putExtra("checked", checkBox?.isChecked ?: false)
        )
        super.finish()
    }
}
