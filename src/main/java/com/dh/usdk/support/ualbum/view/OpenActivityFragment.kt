/*
 * Starts the camera and preview screens for a result and passes their results on to a listener,
 * without showing any content of its own. The listener can be assigned directly or passed in the
 * arguments under RESULT_KEY as an ObjectWrapperForBinder, whose wrapped value onCreate casts to
 * the callback type. Both screens are started with this fragment's own startActivityForResult, so
 * their results return to its onActivityResult. That method forwards only the two request codes
 * defined here.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder
import com.dh.usdk.support.ualbum.common.getAppName
import com.dh.usdk.support.upermission.UPermission

class OpenActivityFragment : Fragment(){

    companion object{
        const val CAMERA_REQUEST_CODE = 100
        const val PREVIEW_REQUEST_CODE = 200
        const val RESULT_KEY = "result_key"
    }

    /**
     * By default results are ignored until a listener is set.
     */
    var onActivityResultListener:(requestCode:Int, resultCode:Int, data:Intent?)->Unit = { _, _, _ ->}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A listener found in the arguments replaces any listener that was assigned before
        // onCreate.
        var bundle = arguments
        if(bundle != null){
            var data = bundle[RESULT_KEY]
            if(data is ObjectWrapperForBinder){
                onActivityResultListener = data.data as (requestCode:Int, resultCode:Int, data: Intent?)->Unit
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        // An empty TextView serves as the fragment's view, so it draws nothing.
        return TextView(context)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are not passed to the listener.
        if(requestCode == CAMERA_REQUEST_CODE || requestCode == PREVIEW_REQUEST_CODE){
            onActivityResultListener(requestCode,resultCode,data)
        }
    }

    fun openCamera(activity: Activity){
        var permission = UPermission()
        permission.title = activity.getString(R.string.dh_album_permission_title)
        // The prompt text is formatted with the app name, or with an empty string when no name is
        // available.
        permission.msg = String.format(
            activity.getString(R.string.dh_album_permission_prompt),
            activity.getAppName() ?: "")
        permission.cancelText = activity.getString(R.string.dh_album_permission_cancel)
        permission.ensureText = activity.getString(R.string.dh_album_permission_ensure)
        permission.request(activity, android.Manifest.permission.CAMERA) {
            // On denial nothing starts and the listener is never called.
            if(it){
                val intent = Intent()
                intent.setClassName(
                    activity.packageName ?: "",
                    UAlbumCameraActivity::class.java.name
                )
                startActivityForResult(intent, CAMERA_REQUEST_CODE)
            }
        }
    }

    fun openPreviewActivity(activity:Activity,path: String,isChecked:Boolean){
        val intent = Intent()
        intent.setClassName(
            activity.packageName,
            UAlbumPreviewActivity::class.java.name
        )
        // The preview screen must read these extras under the same keys: orientation, img_path and
        // checked.
        intent.putExtra("orientation", activity.requestedOrientation)
        intent.putExtra("img_path", path)
        intent.putExtra("checked", isChecked)
        startActivityForResult(intent, PREVIEW_REQUEST_CODE)
    }
 }
