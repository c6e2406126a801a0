package com.dh.usdk.function.webview.manager

import org.json.JSONObject

/** The game's data that pages ask for through the bridge: the role, the url configs and the init data. */
object DhWebViewData {
    /** The init data as JSON text; empty until it has come. */
    var webGameData = ""
    var webUserData_2 = JSONObject()
    var webURLData_2 = JSONObject()
    var webGameData_2 = JSONObject()

    fun updateUserData(data: JSONObject) {
        webUserData_2 = data
    }

    fun updateWebURLData(data: JSONObject) {
        webURLData_2 = data
    }

    fun updateWebGameData(data: JSONObject) {
        webGameData_2 = data
        webGameData = data.toString()
    }
}
