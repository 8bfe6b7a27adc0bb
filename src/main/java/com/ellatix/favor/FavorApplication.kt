/*
 * Builds one Room database in TRUNCATE journal mode under the backup utility's file name, then
 * registers its three DAOs as Koin singletons that other code fetches from the global Koin
 * context, and finally initialises Bmob.
 */
package com.ellatix.favor

import android.app.Application
import androidx.room.Room
import androidx.room.RoomDatabase
import cn.bmob.v3.Bmob
import com.ellatix.favor.db.FavorDatabase
import com.renvonix.sdk.backup.BackupBmobDbUtil
import org.koin.core.context.startKoin
import org.koin.dsl.module

class FavorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // 本地数据库与云备份是同一个文件: no WAL, so every commit is in that file
        val database = Room.databaseBuilder(this, FavorDatabase::class.java, BackupBmobDbUtil.DBNAME)
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE).build()
        // Koin can be started only once until stopKoin is called, which is why the tests stop it
        // after each case.
        startKoin {
            modules(module {
                single { database.accountDao() }
                single { database.eventDao() }
                single { database.relationshipDao() }
            })
        }
        Bmob.initialize(this, "YOUR_BMOB_APP_KEY")
    }
}
