package com.dh.usdk.ui.login.email.internal.bean

/** What a mail view sends: the mail, its code and password, a saved token, and the request's step. */
class ELoginMsg {
    var account: String = ""
    var password: String = ""
    var verCode: String = ""
    var dhToken: String = ""
    var source: Int = 0
    var step: Int = 0
}
