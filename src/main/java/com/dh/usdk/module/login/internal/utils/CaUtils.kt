package com.dh.usdk.module.login.internal.utils

/**
 * The bits of an account's acc_type, as the login centre gives it: bit 0 a guest, bit 1 a DH
 * (mail) account, bit 2 a third-party account, bit 3 a Play Games (PGS) account. A guest who has
 * bound a mail is 3.
 */
object CaUtils {
    const val GUEST = 1
    const val DH_USER = 2
    const val THIRD = 4
    const val PGS = 8

    @JvmStatic
    fun isGuest(accType: Int) = accType and GUEST != 0

    @JvmStatic
    fun isDhUser(accType: Int) = accType and DH_USER != 0

    @JvmStatic
    fun isThird(accType: Int) = accType and THIRD != 0

    @JvmStatic
    fun isPGS(accType: Int) = accType and PGS != 0
}
