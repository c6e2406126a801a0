package com.dh.usdk.ui.login.common.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AccountDao {
    /** The saved accounts, the last signed in first. */
    @get:Query("SELECT * FROM account ORDER BY time DESC")
    val allAccounts: MutableList<Account>

    /** Saves the account, replacing the one of the same mail. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(account: Account)

    @Delete
    fun delete(account: Account)
}
