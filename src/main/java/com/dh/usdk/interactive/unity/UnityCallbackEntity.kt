package com.dh.usdk.interactive.unity

/** The Unity game object and method that a function's result goes to. */
data class UnityCallbackEntity(val callbackGameObject: String, val callbackFunc: String)
