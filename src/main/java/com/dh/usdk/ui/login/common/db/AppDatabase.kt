package com.dh.usdk.ui.login.common.db

import androidx.room.Database
import androidx.room.RoomDatabase

/** The login's saved accounts (DbManager builds it). */
@Database(entities = [Account::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
}
