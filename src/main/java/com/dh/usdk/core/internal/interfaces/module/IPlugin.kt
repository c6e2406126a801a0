/*
 * What a plugin reports about itself: the name it was given and two version strings.
 */
package com.dh.usdk.core.internal.interfaces.module

interface IPlugin {
    fun setPluginName(pluginName: String)
    fun getPluginVersion(): String
    fun getChannelVersion(): String
}
