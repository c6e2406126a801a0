package com.dh.usdk.support.ualbum.common

import android.os.Bundle

/**
 * Hands an object to a fragment or back from an activity, wrapped in ObjectWrapperForBinder.
 */
object IntentBundle {
    fun create(key: String, obj: Any): Bundle = Bundle().apply {
        putBinder(key, ObjectWrapperForBinder(obj))
    }
}
