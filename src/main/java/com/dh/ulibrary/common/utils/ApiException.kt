package com.dh.ulibrary.common.utils

/**
 * A failed request: code -1 with no reply from the server, else the HTTP status or the server's
 * own error code.
 */
class ApiException(val code: Int, val msg: String) : Exception(msg) {
    /** True when the server answered, so the failure is not the network's. */
    fun netIsWork(): Boolean = code != -1
}
