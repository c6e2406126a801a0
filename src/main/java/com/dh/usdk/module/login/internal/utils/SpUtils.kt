package com.dh.usdk.module.login.internal.utils

import android.content.Context

/**
 * The login's saved values: the DH token and the player name, and the token that Unity's side of
 * the game keeps in its PlayerPrefs (URL-encoded JSON with a "DHToken" field).
 */
object SpUtils {
    private const val NAME = "dhu_login"
    private const val DH_TOKEN = "dh_token"
    private const val PLAYER_NAME = "player_name"
    /** Unity's PlayerPrefs file, and the key the game keeps its login under. */
    private const val UNITY_PREFS = "v2.playerprefs"
    private const val UNITY_DH_TOKEN = "DHLoginInfo"

    private fun sp(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getSpDhToken(context: Context): String = sp(context).getString(DH_TOKEN, "").orEmpty()

    @JvmStatic
    fun putSpDhToken(context: Context, token: String) = sp(context).edit().putString(DH_TOKEN, token).apply()

    @JvmStatic
    fun getSpPlayerName(context: Context): String = sp(context).getString(PLAYER_NAME, "").orEmpty()

    @JvmStatic
    fun putSpPlayerName(context: Context, name: String) = sp(context).edit().putString(PLAYER_NAME, name).apply()

    @JvmStatic
    fun getSpUnityDhToken(context: Context): String =
        context.getSharedPreferences(context.packageName + "." + UNITY_PREFS, Context.MODE_PRIVATE)
            .getString(UNITY_DH_TOKEN, "").orEmpty()
}
