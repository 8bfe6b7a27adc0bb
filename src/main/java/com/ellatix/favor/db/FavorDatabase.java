/*
 * Room database holding the Account, Event and Relationship tables at schema version 1. Room's
 * generated subclass implements the abstract DAO getters, and FavorApplication builds a single
 * instance and hands its DAOs to Koin.
 */
package com.ellatix.favor.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.ellatix.favor.model.Account;
import com.ellatix.favor.model.Event;
import com.ellatix.favor.model.Relationship;

/**
 * 本地数据库，文件名为 BackupBmobDbUtil.DBNAME（Favor），云备份备份的就是这个文件
 */
@Database(entities = {Account.class, Event.class, Relationship.class}, version = 1, exportSchema = false)
public abstract class FavorDatabase extends RoomDatabase {

    public abstract AccountDao accountDao();

    public abstract EventDao eventDao();

    public abstract RelationshipDao relationshipDao();
}
