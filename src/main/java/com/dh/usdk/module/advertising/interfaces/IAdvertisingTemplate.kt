package com.dh.usdk.module.advertising.interfaces

import com.dh.usdk.core.internal.interfaces.module.IPlugin

/**
 * An ad plugin of AdvertisingModule; each call takes the game's params JSON as it came.
 */
interface IAdvertisingTemplate : IPlugin {
    fun addAd(params: String)
    fun showAd(params: String)
    fun hideAd(params: String)
    fun deleteAd(params: String)
    fun checkAd(params: String)
}
