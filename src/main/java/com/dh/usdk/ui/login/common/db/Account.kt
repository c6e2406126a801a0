package com.dh.usdk.ui.login.common.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A mail account that signed in on this device, with its DH token; time is its last sign-in. */
@Entity(tableName = "account")
data class Account(
    @PrimaryKey var loginAccount: String,
    var token: String,
    var time: Long = System.currentTimeMillis()
)
