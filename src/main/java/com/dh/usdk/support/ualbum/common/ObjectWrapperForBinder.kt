package com.dh.usdk.support.ualbum.common

import android.os.Binder

// Wraps an arbitrary object in a Binder
data class ObjectWrapperForBinder(val data: Any) : Binder()
