/*
 * Keeps one shared DbManager whose Room database opens on first access to db. init must be called
 * before that first access, or the lazy builder fails on a null context.
 */
package com.dh.usdk.ui.login.common.db

import android.content.Context

import androidx.room.Room

class DbManager {
    private var context: Context? = null

    val db: AppDatabase by lazy {
        // Main-thread queries are allowed, so DAO calls may run on the UI thread.
        Room.databaseBuilder(context!!,
            AppDatabase::class.java,
            DB_NAME
        ).allowMainThreadQueries().build()
    }

    /**
     * 初始化上下文
     */
    fun init(context: Context) {
        // The application context is stored, so the database does not hold on to an Activity.
        this.context = context.applicationContext
    }

    companion object {
        private val INSTANCE = DBHolder.holder
        fun getInstance(): DbManager {
            return INSTANCE
        }

        const val DB_NAME = "usdk_overseas_account"
    }

    object DBHolder {
        val holder = DbManager()
    }
}
