package com.dh.usdk.ui.login.view.loginlist

/** One way to sign in: its name ("mail", "guest", "google" ...) and its button's drawable id. */
data class LoginForm(val plat: String, val id: Int)
