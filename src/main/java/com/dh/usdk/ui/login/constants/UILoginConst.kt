/*
 * Holds string keys and fixed values shared by the login screens.
 */
package com.dh.usdk.ui.login.constants

object UILoginConst {
    const val TAG = "Login"
    const val IS_BIND = "isBind"
    const val BIND_STATE = "bind_state"
    const val ACCOUNT = "account"
    const val PASSWORD = "password"
    /**
     * EmailLoginView puts this in the password field for a saved account and treats it as a
     * request for token login.
     */
    const val PASSWORD_TEXT = "***************"
    const val PARAMS = "params"

    object Sp {
        const val IS_BOUND = "guestUserIsBound"
    }

    const val PLUGIN_NAME = "Login_overseas"
}
