/*
 * Room DAO for Account: insert and update each write one row, and update matches the row by its
 * primary key. The upload query returns every row whose state is not 0.
 */
package com.ellatix.favor.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ellatix.favor.model.Account;

import java.util.List;

@Dao
public interface AccountDao {

    /** 待上传的账单 */
    @Query("SELECT * FROM Account WHERE state != 0")
    List<Account> getAccountUploadList();

    @Insert
    void insertAccount(Account account);

    @Update
    void updateAccount(Account account);
}
