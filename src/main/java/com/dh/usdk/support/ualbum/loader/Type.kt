package com.dh.usdk.support.ualbum.loader

/** What a grid item is; value is its bit in UAlbumConfig.type and the grid's view type. */
enum class Type(val value: Int) {
    PIC(1),
    AUDIO(0x10),
    CAMERA(0x100)
}
