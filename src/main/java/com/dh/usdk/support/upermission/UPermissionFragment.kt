/*
 * A platform fragment with no visible view that passes permission and activity results back to
 * UPermission. It takes its permission-result handler from its arguments in onCreate. The other
 * two listeners are assigned directly once the fragment is created or found. onViewCreated is the
 * signal for UPermission to issue the permission request.
 */
package com.dh.usdk.support.upermission

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class UPermissionFragment : Fragment() {
    /**
     * onViewCreated回调
     */
    var onViewCreatedListener: () -> Unit = {}

    /**
     * 申请权限后，又走了startActivityForResult，再走本方法
     */
    var onActivityResultListener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit =
        { _, _, _ -> }

    /**
     * 申请权限回调
     */
    private var permissionResultCallback: (requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Unit =
        { _, _, _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, or with another type under RESULT_KEY, the no-op default handler
        // stays in place.
        if (arguments != null) {
            val data = arguments!!.get(RESULT_KEY)
            if (data is ObjectWrapperForBinder) {
                @Suppress("UNCHECKED_CAST")
                permissionResultCallback = data.data as (requestCode: Int, permissions: Array<out String>, grantResults: IntArray?) -> Unit
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // A bare TextView is returned only so that onViewCreated runs; the fragment is added
        // without a container, so nothing is shown.
        return TextView(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreatedListener()
    }

    /**
     * Delivers the return from the settings page, which UPermission filters by its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultListener(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        permissionResultCallback(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    companion object {// 申请权限回调的事件key
        const val RESULT_KEY = "result_key"
    }
}
