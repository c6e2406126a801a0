package com.dh.usdk.function.webview.bean

/** The error of a page's load, as OnPageError reports it. */
class DhWebPageErrorMsg {
    var code = 0
    var url = ""
    var msg = ""
}
