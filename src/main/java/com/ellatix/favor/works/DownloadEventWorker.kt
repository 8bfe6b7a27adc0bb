/*
 * Downloads the logged-in user's event records from the Bmob cloud with the same 500-record paging
 * loop as the account download. Of each record, only its name is kept; it is wrapped as
 * Event(name, 0) and inserted through EventDao. Paging state lives in curPage across calls, and
 * doWork stops once a page comes back short.
 */
package com.ellatix.favor.works

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import cn.bmob.v3.BmobQuery
import com.ellatix.favor.db.EventDao
import com.ellatix.favor.manager.UserManager
import com.ellatix.favor.model.Event
import com.ellatix.favor.model.EventBmob
import org.koin.core.KoinComponent

//下载云端事件数据
class DownloadEventWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams), KoinComponent {

    private val rootScope = getKoin().rootScope
    private val eventDao by lazy {
        rootScope.get<EventDao>()
    }
    private val limit = 500
    /**
     * Shared by successive syncCloudData calls; it is incremented only when a page comes back
     * full.
     */
    private var curPage = 0

    override fun doWork(): Result {
        if (!UserManager.isLogin()) {
            return Result.success()
        }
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
        val bmobQuery = BmobQuery<EventBmob>()
        if (curPage == 0) {
            bmobQuery.setSkip(0)
        } else {
            // For example, curPage 1 skips the first 500 records.
            bmobQuery.setSkip(limit * curPage)
        }
        bmobQuery.setLimit(limit)
        val loginUser = UserManager.getUser()

        bmobQuery.addWhereEqualTo("userId", loginUser.objectId)
        val results: MutableList<EventBmob> = bmobQuery.findObjectsSync(EventBmob::class.java)
        if (results.isNotEmpty()) {
            for (eventBmob in results) {
                // Records whose name is null are skipped, but they still count toward the page
                // size checked below.
                val event = eventBmob.name?.let { Event(it, 0) }
                if (event != null) {
                    eventDao.insertEvent(event)
                }
            }
        }
        // Paging continues only while pages come back full; 499 results end the loop.
        if (results.isNotEmpty() && results.size >= limit) {
            needDownAgain = true
            curPage++
        }
        return needDownAgain
    }
}
