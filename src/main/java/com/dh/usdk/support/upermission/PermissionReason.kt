/*
 * Texts for the dialog shown before a permission request: its title, message and two button
 * labels.
 */
package com.dh.usdk.support.upermission

data class PermissionReason(
    val title: String,
    val message: String,
    val cancel: String,
    val ensure: String
)
