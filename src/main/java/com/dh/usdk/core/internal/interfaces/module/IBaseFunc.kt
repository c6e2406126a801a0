/*
 * Calls to named functions: one returns a result at once, the other returns nothing.
 */
package com.dh.usdk.core.internal.interfaces.module

interface IBaseFunc {
    fun callFunc(funcName: String?, params: String?): String?
    fun callFuncWithCallback(funcName: String?, params: String?)
}
