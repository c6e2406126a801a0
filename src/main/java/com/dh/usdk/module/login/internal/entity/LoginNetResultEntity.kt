package com.dh.usdk.module.login.internal.entity

/**
 * The login centre's answer to every request: code 0 on success, else the error and errmsg.
 */
data class LoginNetResultEntity(
    var code: Int = 0,
    var errmsg: String = "",
    var acc_type: Int = 0,
    var dh_token: String = "",
    var dh_account: String = "",
    var sm_id: String = "",
    var guest: Boolean = false,
    var third_plat: String = "",
    var third_uid: String = "",
    var extend_data: ExtendData = ExtendData()
) {
    data class ExtendData(
        var pgs_uid: String = "",
        var nick: String = "",
        var pgs_name: String = ""
    )
}
