package com.dh.usdk.function.webview.manager

import org.json.JSONObject

/** The game's data that pages ask for through the bridge: the role, the url configs and the init data. */
object DhWebViewData {
    /** The init data as JSON text; empty until it has come. */
    var webGameDataText = ""
    var webUserData = JSONObject()
    var webURLData = JSONObject()
    var webGameData = JSONObject()

    fun updateUserData(data: JSONObject) {
        webUserData = data
    }

    fun updateWebURLData(data: JSONObject) {
        webURLData = data
    }

    fun updateWebGameData(data: JSONObject) {
        webGameData = data
        webGameDataText = data.toString()
    }
}
