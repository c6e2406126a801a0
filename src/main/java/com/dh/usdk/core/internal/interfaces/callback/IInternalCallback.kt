package com.dh.usdk.core.internal.interfaces.callback

/**
 * Handed with an internal call from one module to another.
 */
interface IInternalCallback
