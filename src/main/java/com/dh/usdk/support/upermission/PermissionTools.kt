package com.dh.usdk.support.upermission

import android.content.Context

private const val PREFERENCES_NAME = "upermission"

/** The start of each UPermission's fragment tag, which ends with that instance's request code. */
const val globalFragmentTag = "upermission_fragment"

/** The next UPermission's request code; each instance takes its own. */
var globalRequestCode = 0x5A00

fun getBool(context: Context, key: String, default: Boolean): Boolean =
    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(key, default)

fun saveBool(context: Context, key: String, value: Boolean) =
    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
