/*
 * Requests a single runtime permission for an Activity and reports success or failure through
 * result. request first checks the platform level and the current grant. It may then show a
 * NoticeDialog built from permissionReason, and next adds a UPermissionFragment with no visible
 * view, which issues the system request once its view exists. The fragment hands the outcome back
 * to onPermissionResult. A "don't ask again" denial can lead to a second dialog that opens the
 * app's settings page, and internalRequest rechecks the grant when that page returns.
 */
package com.dh.usdk.support.upermission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * description：权限工具类
 */
class UPermission {
    /**
     * 申请权限结果回调
     */
    var result: (isSuccessful: Boolean) -> Unit = {}

    /**
     * 权限理由
     */
    var permissionReason: PermissionReason? = null

    /**
     * Texts for the dialog that offers the settings page after a denial the system will no longer
     * prompt for; null fields become empty strings.
     */
    var title: String? = null
    var msg: String? = null
    var ensureText: String? = null
    var cancelText: String? = null

    /**
     * Each instance's tag ends with its own request code, so requests made together each get a
     * fragment of their own.
     */
    private val fragmentTag get() = globalFragmentTag + request


    /**
     * activityResult请求码
     */
    private var request = globalRequestCode++

    var fragment: UPermissionFragment? = null
    /**
     * Set only after the pre-M early return. callback checks it before removing the fragment, and
     * onPermissionResult dereferences it.
     */
    private var activity: Activity? = null

    /**
     * Removes the fragment, if one was attached, and forgets it, so that a later request of this
     * instance starts afresh. Then it reports. On the early success path no activity is stored
     * yet, so only result runs.
     */
    private fun callback(isSuccessful: Boolean) {
        this.activity?.let {
            fragment?.run {
                fragmentManager.beginTransaction().apply {
                    remove(this@run)
                    commit()
                }
            }
            fragment = null
        }
        result(isSuccessful)
    }

    /**
     * @param activity
     * @param permission 权限名
     * @param result
     */
    fun request(
        activity: Activity,
        permission: String,
        result: (isSuccessful: Boolean) -> Unit,
    ) {
        // Stored first, so the early success path and every later asynchronous path report to this
        // caller.
        this.result = result
        // Below Android M, or when the app targets a lower SDK, permissions are granted at install
        // time, so success is reported at once. Example: targetSdkVersion 22 is below M (23), so
        // it takes this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M) {
            callback(true)
            return
        }
        this.activity = activity

        // Already granted: success is reported without a dialog or fragment, and callback finds no
        // fragment to remove.
        if (ContextCompat.checkSelfPermission(
                activity,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            callback(true)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With a reason set, the user must confirm before the system prompt appears;
                // cancelling reports false and no fragment is added.
                if (permissionReason != null) {
                    NoticeDialog(
                        title = permissionReason?.title ?: "",
                        content = permissionReason?.message ?: "",
                        ensure = permissionReason?.ensure ?: "",
                        cancel = permissionReason?.cancel ?: "",
                        activity = activity
                    ).apply {
                        show()
                        // Assigned after show(); this works because the dialog reads the listener
                        // only when a button is pressed.
                        onClickListener = {
                            if (it) {
                                internalRequest(activity, permission)
                            } else {
                                callback(false)
                            }
                        }
                    }

                } else {
                    internalRequest(activity, permission)
                }
            }
        }
    }

    /**
     * A return from app settings rechecks the permission directly and reports through callback,
     * which also removes the fragment.
     */
    private fun internalRequest(activity: Activity, permission: String) {
        addFragment(activity)
        // Adding a fragment runs asynchronously, so the system request waits until the fragment's
        // view has been created.
        fragment?.onViewCreatedListener = {
            fragment?.requestPermissions(arrayOf(permission), request)
        }
        // Fires for any activity result the fragment receives; only the settings launch in
        // onPermissionResult uses request as its code.
        fragment?.onActivityResultListener = { requestCode, _, _ ->
            if (requestCode == request) {
                val isHasPermission = ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
                callback(isHasPermission)
            }
        }
    }

    /**
     * 申请权限结果回调
     */
    private val onPermissionResult =
        lambda@{ requestCode: Int, permissions: Array<out String>, grantResults: IntArray ->
            if (requestCode == request) {
                // Only the first entry is checked because just one permission is requested; an
                // empty grantResults counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callback(true)
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return@lambda
                    }
                    if (permissions.isEmpty()) {
                        callback(false)
                    } else {
                        // A false rationale after a denial is treated as a possible permanent
                        // denial. The stored flag then decides whether to offer settings now.
                        val shouldShowRationale =
                            fragment!!.shouldShowRequestPermissionRationale(permissions[0])
                        if (!shouldShowRationale) {
                            val activity = activity!!
                            val deniedBefore: Boolean =
                                getBool(
                                    activity,
                                    LOCAL_UPERMISSION_KEY,
                                    false
                                )
                            // The first time this branch is reached, the flag is set and only
                            // false is reported; on later times the settings dialog is shown.
                            // Example: two such denials in a row give false first, then the
                            // dialog.
                            if (!deniedBefore) {
                                saveBool(
                                    activity,
                                    LOCAL_UPERMISSION_KEY,
                                    true
                                )
                                callback(false)
                            } else {
                                //表示权限是“拒绝且不再提示”
                                NoticeDialog(
                                    title = title ?: "",
                                    content = msg ?: "",
                                    ensure = ensureText ?: "",
                                    cancel = cancelText ?: "",
                                    activity = activity
                                ).apply {
                                    show()
                                    onClickListener = {
                                        if (it) {
                                            // Opens this app's details page in system settings.
                                            // Its result returns to the fragment under request,
                                            // where the listener from internalRequest rechecks the
                                            // grant.
                                            val intent =
                                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            val packageURI =
                                                Uri.fromParts(
                                                    "package",
                                                    this@UPermission.activity!!.applicationContext.packageName,
                                                    null
                                                )
                                            intent.data = packageURI
                                            fragment!!.startActivityForResult(
                                                intent,
                                                request
                                            )
                                        } else {
                                            callback(false)
                                        }
                                    }
                                }
                            }
                        } else {
                            //表示权限是“拒绝”
                            callback(false)
                        }
                    }
                }
            }
        }


    /**
     * Reuses a fragment already added under fragmentTag, which only this instance adds. A newly
     * created one receives this instance's onPermissionResult through arguments.
     */
    private fun addFragment(activity: Activity) {
        // Uses the platform FragmentManager because UPermissionFragment extends
        // android.app.Fragment.
        val fragmentManager = activity.fragmentManager
        fragment = fragmentManager.findFragmentByTag(fragmentTag) as UPermissionFragment?
        if (fragment == null) {
            fragment = UPermissionFragment().apply {
                // UPermissionFragment.onCreate reads this back under RESULT_KEY, and uses it only
                // if it is an ObjectWrapperForBinder.
                arguments =
                    IntentBundle.create(
                        UPermissionFragment.RESULT_KEY,
                        onPermissionResult
                    )
            }
            // State loss is allowed, so the add does not throw after the activity has saved its
            // state.
            fragmentManager.beginTransaction().add(fragment!!, fragmentTag)
                .commitAllowingStateLoss()
        }
    }


    companion object {
        /**
         * 是否第一次打开（或者点击不再提醒）来存储和读取save到本地
         */
        const val LOCAL_UPERMISSION_KEY = "local_upermission_key"
    }
}
