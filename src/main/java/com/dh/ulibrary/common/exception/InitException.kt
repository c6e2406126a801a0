package com.dh.ulibrary.common.exception

/**
 * Raised by a lifecycle observer whose init failed; its message is the SDK's init result.
 */
class InitException(msg: String) : Exception(msg)
