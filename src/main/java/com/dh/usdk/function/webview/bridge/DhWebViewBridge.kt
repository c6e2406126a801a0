/*
 * Takes Base64-encoded JSON messages from the page's script and looks up a "native_method" name in
 * them. A known name is answered with data from DhWebViewData or turned into a call on the
 * IWebViewModules host; anything else goes to modules.iMessage as the decoded text. Replies reuse
 * the request object, with the result added under the method's name, and are Base64-encoded before
 * being passed to webViewMsg. Both send and onMessage switch to Dispatchers.Main through
 * GlobalScope, so module calls and replies run on the UI thread. The actionMethodName field keeps
 * the last back action name between setBackAction calls.
 */
package com.dh.usdk.function.webview.bridge

import android.webkit.JavascriptInterface

import com.dh.usdk.function.webview.interfaces.IWebViewJSMessage
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.manager.DhWebViewData
import com.dh.usdk.function.webview.utils.Base64Util
import com.dh.usdk.function.webview.utils.DhWebViewUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/*
 * js与原生交互接口类
 */

class DhWebViewBridge(
    var webViewMsg: IWebViewJSMessage?,
    var modules: IWebViewModules
) : IWebViewJSMessage {

    /**
     * The WebView calls JavascriptInterface methods on its own background thread, not the UI
     * thread, so the work is launched on the main dispatcher before it touches modules.
     */
    @JavascriptInterface
    override fun send(data: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val dataStr = Base64Util.decodeBase64(data)
            LogWebUtils.d("JavascriptInterface send: $dataStr")
            // If the text cannot be parsed, jsonObject stays null and the decoded text is
            // forwarded as a plain call.
            var jsonObject: JSONObject? = null
            try {
                jsonObject = JSONObject(dataStr)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (jsonObject != null) {
                val methodStr = jsonObject.optString("native_method")
                // optString returns "" when the key is absent, so JSON without "native_method"
                // also goes to OnJsFuncCall.
                if (methodStr.isNotEmpty()) {
                    method(methodStr, jsonObject)
                } else {
                    modules.iMessage?.OnJsFuncCall(dataStr)
                }
            } else {
                modules.iMessage?.OnJsFuncCall(dataStr)
            }
        }
    }

    /**
     * A name that matches no branch falls through the when, and no reply is sent.
     */
    private fun method(methodStr: String, jsonObject: JSONObject) {
        when(methodStr) {
            "getGameData" -> {
                // With no game data text loaded, the request is handed to the host as an ordinary
                // call instead of being answered here.
                if (DhWebViewData.webGameDataText.isEmpty()) {
                    modules.iMessage?.OnJsFuncCall(jsonObject.toString())
                } else {
                    val gameData = JSONObject()
                    gameData.put("getRoleInfo", DhWebViewData.webUserData)
                    gameData.put("getUrlInfo", DhWebViewData.webURLData)
                    gameData.put("getGameInfo", DhWebViewData.webGameData)
                    jsonObject.put(methodStr, gameData).toString().apply {
                        onMessage(this)
                    }
                }

            }
            "getRoleInfo" -> {
                // put changes the request and returns it, so {"native_method":"getRoleInfo"} is
                // answered as {"native_method":"getRoleInfo","getRoleInfo":<user data>}.
                jsonObject.put(methodStr, DhWebViewData.webUserData).toString().apply {
                    onMessage(this)
                }
            }
            "getGameInfo" -> {
                jsonObject.put(methodStr, DhWebViewData.webGameData).toString().apply {
                    onMessage(this)
                }
            }
            "getUrlInfo" -> {
                jsonObject.put(methodStr, DhWebViewData.webURLData).toString().apply {
                    onMessage(this)
                }
            }
            "destroy" -> {
                modules.destroy()
            }
            "getScreenRect" -> {
                // The host's rect values are copied into a nested object under the "getScreenRect"
                // key.
                val webViewRect = modules.getWebViewRect()
                JSONObject().apply {
                    put("left", webViewRect.left)
                    put("right", webViewRect.right)
                    put("top", webViewRect.top)
                    put("bottom", webViewRect.bottom)
                }.let {
                    val result = jsonObject.put(methodStr, it).toString()
                    onMessage(result)
                }
            }
            "hide" -> {
                modules.hide()
            }
            "callShare" -> {
                // url stays "" when the payload object or its "url" key is missing, and sharing
                // still starts whenever an activity is present.
                var url = ""
                jsonObject.optJSONObject(methodStr)?.apply {
                    url = this.optString("url")
                }
                modules.activity?.let {
                    DhWebViewUtil.localShareStart(it,url)
                }
            }
            "setThemeColor" -> {
                try {
                    jsonObject.optJSONObject(methodStr)?.apply {
                        // getString throws a JSONException when "navigationBar" is absent; the
                        // catch below absorbs it, and the theme is left unchanged.
                        getString("navigationBar")?.let {
                            modules.setThemeColor(it)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "onKeyBoardHeight" -> {
                jsonObject.put(methodStr, modules.getBoardHeight()).toString().apply {
                    onMessage(this)
                }
            }
            "setBackAction" -> {
                try {
                    // With a payload object, this sets back handling from "type" (default false)
                    // and stores "actionName", which is "" if the key is missing.
                    jsonObject.optJSONObject(methodStr)?.apply {
                        modules.setBackAction(this.optBoolean("type",false))
                        actionMethodName = optString("actionName")
                    } ?: run {
                        JSONObject().apply {
                            put("type",true)
                            put("actionName",actionMethodName)
                        }.let {
                            val result = jsonObject.put(methodStr, it).toString()
                            onMessage(result)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "setImageMaxCount" -> {
                try {
                    jsonObject.optJSONObject(methodStr)?.apply {
                        // "count" may be a string or a number, since getString turns a number into
                        // text; a value such as "3.5" makes toInt throw, and the catch absorbs it.
                        this.getString("count")?.let {
                            modules.updateAlbumMaxCount(it.toInt())
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * If encoding returns null, or webViewMsg is null, the reply is dropped without notice.
     */
    override fun onMessage(data: String) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("JavascriptInterface onMessage: $data")
            val result = Base64Util.encodeBase64(data)
            if(result != null){
                webViewMsg?.onMessage(result)
            }
        }
    }

    // 最后调用的方法
    var actionMethodName: String? = ""
}
