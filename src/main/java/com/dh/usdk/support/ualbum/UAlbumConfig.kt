package com.dh.usdk.support.ualbum

/*** 相册配置 */
data class UAlbumConfig(val type: Int, val maxCount: Int = 10000)
