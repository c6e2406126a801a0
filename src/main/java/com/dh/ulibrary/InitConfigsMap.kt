package com.dh.ulibrary

/**
 * The init configs the game passes to init and updateInitData, in the order they first came.
 */
class InitConfigsMap : LinkedHashMap<String, Any?>()
