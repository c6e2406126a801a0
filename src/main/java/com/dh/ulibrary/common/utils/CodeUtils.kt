/*
 * Converts between JSON strings and maps, and between underscore and camel-case names. The JSON
 * pair logs and swallows JSONException instead of throwing. JvmName exposes these functions to
 * Java as static methods of CodeUtils.
 */
@file:JvmName("CodeUtils")

package com.dh.ulibrary.common.utils

import android.text.TextUtils
import com.dh.ulibrary.internal.log.LogUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

fun String.json2MapSafety(): MutableMap<String,Any?>{
    val map = HashMap<String,Any?>()
    if (TextUtils.isEmpty(this)){
        return map
    }
    try {
        // A parse error throws here, before any entry is added, so bad JSON yields an empty map.
        val jsonObject = JSONObject(this)
        val iterator = jsonObject.keys()
        while (iterator.hasNext()){
            val key = iterator.next()
            // Values are stored as JSONObject holds them: nested objects and arrays stay
            // JSONObject/JSONArray, and JSON null becomes JSONObject.NULL.
            val value = jsonObject.opt(key)
            map[key] =value
        }
    }catch (e : JSONException){
        LogUtils.w("json2MapSafety error", e)
    }
    return map
}

fun Map<String,Any?>.map2JsonSafety():String{
    val jsonObject = JSONObject()
    try {
        this.entries.forEach{
            // putOpt ignores entries whose key or value is null, so null values are dropped. A
            // non-finite double throws, and the entries added so far are still returned.
            jsonObject.putOpt(it.key, it.value)
        }

    }catch (e : JSONException){
        LogUtils.w("json2MapSafety error", e)
    }
    return jsonObject.toString()
}

/**
 * 下划线转换驼峰
 */
fun String.lineToHump(): String {
    // For example, "user_name" becomes "userName". \w also matches digits, so "a_1" becomes "a1".
    val matcher = Pattern.compile("_(\\w)").matcher(this)
    val sb = StringBuffer()
    while (matcher.find()) {
        matcher.group(1)?.let {
            matcher.appendReplacement(sb, it.uppercase(Locale.ROOT))
        }
    }
    matcher.appendTail(sb)
    return sb.toString()
}

/**
 * 驼峰转换为下划线
 */
fun String.humpToLine(): String {
    // Only ASCII A-Z are matched. "userName" becomes "user_name", and a leading capital gives a
    // leading underscore, as in "Name" to "_name".
    val matcher = Pattern.compile("[A-Z]").matcher(this)
    val sb = StringBuffer()
    while (matcher.find()) {
        matcher.group(0)?.let {
            matcher.appendReplacement(sb, "_${it.lowercase(Locale.ROOT)}")
        }
    }
    matcher.appendTail(sb)
    return sb.toString()
}
