/*
 * Loads a per-language table of display strings from a JSON asset and serves lookups from it
 * through one shared instance. `update` opens the requested language file, tries the "en" file if
 * that fails, and replaces the whole table with the parsed key/value pairs. `getString` reads the
 * table under the same lock. `update` reads its context from `UsdkInfoManager.instance.activity`,
 * so that activity must be set before it runs.
 */
package com.dh.ulibrary.common.utils

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import org.json.JSONObject
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

class LanguageManager {
    companion object {
        const val DEFAULT_LANGUAGE = "en"
        /**
         * Format pattern for the asset path, for example "fr" gives "dhu_language/fr.json".
         */
        const val LANGUAGE_CONFIG_NAME = "dhu_language/%s.json"
        @JvmField
        val instance: LanguageManager = Holder.hold
        @JvmStatic fun getInstance() = instance

    }

    /**
     * Guards the clear-and-refill in `update`, so `getString` sees either the old table or the
     * complete new one, never a half-filled table.
     */
    private val lock = Any()

    internal object Holder {
        val hold = LanguageManager()
    }

    private val languages = ConcurrentHashMap<String, String>()

    fun getString(key: String): String {
        synchronized(lock) {
            // A missing key returns the key itself, so untranslated entries show as raw key text
            // instead of null.
            return languages[key] ?: key
        }
    }

    fun update(language: String) {
        val context = UsdkInfoManager.instance.activity.applicationContext
        var jsonString: String = ""
        var stream: InputStream? = null
        val requestedOpened = try {
            stream = context.assets.open(LANGUAGE_CONFIG_NAME.format(language))
            true
        } catch (e: Exception) {
            LogUtils.e("init language error", e)
            false
        }
        // Fall back to the default language file when the requested one is missing
        if (!requestedOpened) {
            try {
                stream = context.assets.open(LANGUAGE_CONFIG_NAME.format(DEFAULT_LANGUAGE))
            } catch (e: Exception) {
                LogUtils.e("init language error", e)
            }

        }
        // If neither file opened, the stream is null and the previous strings stay in place.
        stream?.use {
            try {
                jsonString = it.bufferedReader().readText()
                // Parsing happens before the lock and the clear, so malformed JSON leaves the
                // current table untouched.
                val json = JSONObject(jsonString)
                synchronized(lock) {
                    // Clearing first stops keys that are absent from the new file from lingering
                    // from the previous language.
                    languages.clear()
                    for (key in json.keys()) {
                        languages.put(key, json.optString(key))
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("Serialization language json error,the language is $language or $DEFAULT_LANGUAGE",e)
            }
        }
    }
}
