/*
 * Downloads the logged-in user's account records from the Bmob cloud one page at a time and
 * inserts each one into the local database through AccountDao. doWork returns success straight
 * away when no user is logged in. Otherwise it calls syncCloudData repeatedly. The curPage field
 * is shared between those calls and moves the skip offset forward by 500 after each full page. The
 * loop stops at the first page that holds fewer than 500 records.
 */
package com.ellatix.favor.works

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import cn.bmob.v3.BmobQuery
import com.ellatix.favor.db.AccountDao
import com.ellatix.favor.manager.UserManager
import com.ellatix.favor.model.Account
import com.ellatix.favor.model.AccountBmob
import org.koin.core.KoinComponent

//下载云端账单数据
class DownloadAccountWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams), KoinComponent {

    private val rootScope = getKoin().rootScope
    private val accountDao by lazy {
        rootScope.get<AccountDao>()
    }
    private val limit = 500
    /**
     * Page counter kept across syncCloudData calls and advanced only after a full page, so each
     * call fetches the next unread slice.
     */
    private var curPage = 0

    override fun doWork(): Result {
        if (!UserManager.isLogin()) {
            return Result.success()
        }
        // Each pass fetches one page synchronously; both exits of doWork report success, so the
        // outcome of the download does not affect the result.
        while (true) {
            if (!syncCloudData()) {
                break
            }
        }
        return Result.success()
    }

    /**
     * 从云端下载数据，返回下载数量是否达到下载上限，为true需要循环下载
     */
    private fun syncCloudData(): Boolean {
        var needDownAgain = false
        val bmobQuery = BmobQuery<AccountBmob>()
        // Skip is limit times curPage: page 0 skips 0, and page 2 skips 1000 records; both
        // branches give the same value when curPage is 0.
        if (curPage == 0) {
            bmobQuery.setSkip(0)
        } else {
            bmobQuery.setSkip(limit * curPage)
        }
        bmobQuery.setLimit(limit)
        val loginUser = UserManager.getUser()
        bmobQuery.addWhereEqualTo("userId", loginUser.objectId)
        val results: MutableList<AccountBmob> = bmobQuery.findObjectsSync(AccountBmob::class.java)
        if (results.isNotEmpty()) {
            for (accountBmob in results) {
                val account = Account(
                    0L,
                    accountBmob.count,
                    accountBmob.outIntype,
                    accountBmob.eventId,
                    accountBmob.people,
                    accountBmob.relationshipId,
                    accountBmob.date,
                    accountBmob.place,
                    accountBmob.remark,
                    0
                )
                accountDao.insertAccount(account)
            }
        }
        // A page of exactly 500 triggers another request; if that next page is empty, the loop
        // ends without inserting anything more.
        if (results.isNotEmpty() && results.size >= limit) {
            needDownAgain = true
            curPage++
        }
        return needDownAgain
    }
}
