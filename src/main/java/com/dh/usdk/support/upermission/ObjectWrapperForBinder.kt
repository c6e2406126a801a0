/*
 * Wraps an arbitrary object in a Binder, so UPermissionFragment can read it from its arguments.
 */
package com.dh.usdk.support.upermission

import android.os.Binder

@Suppress("ArrayInDataClass")
data class ObjectWrapperForBinder(val data: Any) : Binder()
