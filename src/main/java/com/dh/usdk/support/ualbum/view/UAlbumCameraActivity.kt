/*
 * Takes one photo with the system camera and returns it to the caller as a picture SourceData. On
 * Android 10 and later the camera writes into a new media-store row. On earlier versions it writes
 * a file in the app's pictures directory, which is then decoded and copied into the media store.
 * The target Uri and path are saved across recreation so that onActivityResult can still find the
 * photo. The result is built on AlbumLoaderManager's work handler, and its callback sets the
 * result and finishes the activity.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UAlbumCameraActivity : Activity() {
    /**
     * Selects the media-store route when true and the file route otherwise, in every method below.
     */
    private val isAndroidQ: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Where the camera writes; on the file route it is later replaced by the media-store Uri when
     * the copy succeeds.
     */
    private var mCameraUri: Uri? = null
    /**
     * Set only on the file route; it holds the absolute path of the capture file.
     */
    private var mCameraImagePath: String? = null

    companion object{
        private const val CODE_FOR_TAKE_PIC = 0x10010002 //拍照返回码
        private const val CAMERA_URI_KEY = "camera_uri"
        private const val CAMERA_PATH_KEY = "camera_path"
        const val RESULT_KEY = "result_key"
        const val RESULT_DATA = "result_data"
        /**
         * Used as the result code for success and failure alike; only success attaches a
         * RESULT_DATA extra.
         */
        const val TAKE_PHOTO_CODE = 0x100A000
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated while the camera is open, the activity takes its target back and waits for it.
        if (savedInstanceState != null) {
            mCameraUri = savedInstanceState.getParcelable(CAMERA_URI_KEY)
            mCameraImagePath = savedInstanceState.getString(CAMERA_PATH_KEY)
            return
        }
        //执行拍照Intent
        openCamera()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a recreated activity still knows where the camera wrote the photo.
        outState.putParcelable(CAMERA_URI_KEY, mCameraUri)
        outState.putString(CAMERA_PATH_KEY, mCameraImagePath)
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_FOR_TAKE_PIC) {
            if (resultCode == RESULT_OK) {
                // On the file route, a lost path means the photo cannot be found, so failure is
                // reported.
                if (!isAndroidQ && TextUtils.isEmpty(mCameraImagePath)) {
                    setResult(TAKE_PHOTO_CODE, null)
                    finish()
                } else {
                    //对于Android 10以下的系统，从文件路径获取拍照的照片
                    if (!isAndroidQ) {
                        //获取拍摄照片
                        mCameraUri = getUri(mCameraImagePath!!)
                        try {
                            // Decodes the captured file and copies it into the media store, whose
                            // Uri then addresses the photo; a missing file reports failure.
                            val bitmap = contentResolver.openInputStream(mCameraUri!!)?.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null) {
                                // If insertImage returns no URL, the FileProvider or file Uri from
                                // getUri is kept.
                                val url = MediaStore.Images.Media.insertImage(contentResolver, bitmap, null, null)
                                if (!TextUtils.isEmpty(url)) {
                                    mCameraUri = Uri.parse(url)
                                }
                            }
                        } catch (e: FileNotFoundException) {
                            setResult(TAKE_PHOTO_CODE, null)
                            finish()
                            return
                        }
                    }

                    // Wraps the photo as a picture SourceData with its Uri string, or with an
                    // empty string when there is no Uri.
                    var data = SourceData(
                        Type.PIC,
                        mCameraUri?.toString() ?: "",
                        SourceDataManager(Int.MAX_VALUE))
                    // The request is handed to the manager's work handler under CAMERA_WHAT, and
                    // the activity stays open until the callback finishes it.
                    var mWorkHandler = AlbumLoaderManager.getInstance().mWorkHandler
                    mWorkHandler.sendMessage(
                        Message.obtain(
                            mWorkHandler, AlbumLoaderManager.CAMERA_WHAT,
                            LoadData(mCameraUri?.toString() ?: "",0,this,0,data){ bitmap:Bitmap?,_:LoadData ->
                                var intent = Intent()
                                // The caller gets the SourceData built above, not the bitmap,
                                // under RESULT_KEY inside the RESULT_DATA extra.
                                intent.putExtra(RESULT_DATA, IntentBundle.create(RESULT_KEY,data))
                                setResult(TAKE_PHOTO_CODE, intent);
                                // The bitmap is not returned, so it is recycled once the result is
                                // set.
                                bitmap?.recycle()
                                finish()
                            }
                        )
                    );
                }
            } else {
                // On Android 10 and later the empty row made for the photo is removed again.
                if (isAndroidQ) mCameraUri?.let { contentResolver.delete(it, null, null) }
                setResult(TAKE_PHOTO_CODE, null)
                finish()
            }
        }
    }

    /**
     * Creates the capture target, records it and starts the camera; if no target can be made, it
     * finishes with failure.
     */
    private fun openCamera() {
        var intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var uri: Uri? = null
        if (isAndroidQ) {
            uri = createImageUri()
        } else {
            val tempfile = try {
                createImageFile()
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

            if (tempfile != null) {
                mCameraImagePath = tempfile.absolutePath
                // From Android 7, FileProvider under <package>.ualbumfileprovider gives a content
                // Uri, because file Uris cannot be passed to other apps there.
                uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this,
                            "${packageName}.ualbumfileprovider", tempfile)

                } else {
                    Uri.fromFile(tempfile)
                }
            }
        }
        // The Uri is stored before the camera starts so that onSaveInstanceState can keep it.
        mCameraUri = uri
        // With no target Uri the camera is not started and failure is reported.
        if (uri == null) {
            setResult(TAKE_PHOTO_CODE, null)
            finish()
            return
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        //授予相机写入该Uri的权限
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The result returns to onActivityResult under CODE_FOR_TAKE_PIC.
        startActivityForResult(intent, CODE_FOR_TAKE_PIC)
    }

    /**
     * Inserts an empty image row, into external storage when it is mounted and into internal
     * storage otherwise. The result may be null, which openCamera treats as failure.
     */
    private fun createImageUri(): Uri? {
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        } else contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, ContentValues())
    }

    @Throws(IOException::class)
    private fun createImageFile(): File? { // Create an image file name
        // Files are named like yyyyMMdd_HHmmss.jpg, so two captures within the same second share a
        // name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // mkdir creates only the last directory level, and a null directory is left alone.
        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdir()
        }
        val tempFile = File(storageDir, "$timeStamp.jpg")
        // Returns null when the file's storage is not mounted, and openCamera reports that as
        // failure.
        return if (Environment.MEDIA_MOUNTED != EnvironmentCompat.getStorageState(tempFile)) {
            null
        } else tempFile
    }

    /**
     * Rebuilds the Uri from the saved path with the same scheme openCamera chose, so it still
     * works after restoration.
     */
    private fun getUri(path: String): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this,
                    "${packageName}.ualbumfileprovider", File(path))
        } else {
            Uri.fromFile(File(path))
        }
    }
}
