package com.dh.usdk.support.upermission

import android.os.Bundle

/**
 * Hands an object to a fragment through its arguments, wrapped in ObjectWrapperForBinder.
 */
object IntentBundle {
    fun create(key: String, obj: Any): Bundle = Bundle().apply {
        putBinder(key, ObjectWrapperForBinder(obj))
    }
}
