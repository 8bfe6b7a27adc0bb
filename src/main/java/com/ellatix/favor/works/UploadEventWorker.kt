/*
 * Uploads pending event rows from EventDao to the Bmob backend in one batch insert tied to the
 * logged-in user, then marks each row the batch saved by setting its state to 0. The batch runs
 * asynchronously, so doWork returns success before the callback updates any row.
 */
package com.ellatix.favor.works

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import cn.bmob.v3.BmobBatch
import cn.bmob.v3.BmobObject
import cn.bmob.v3.datatype.BatchResult
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.QueryListListener
import com.ellatix.favor.db.EventDao
import com.ellatix.favor.manager.UserManager
import com.ellatix.favor.model.EventBmob
import org.koin.core.KoinComponent
import org.koin.core.inject

class UploadEventWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams), KoinComponent {

    override fun doWork(): Result {
        val eventDao: EventDao by inject()

        val eventList = eventDao.eventUploadList
        if (UserManager.isLogin() && eventList.isNotEmpty()) {
            val eventBmobList = mutableListOf<BmobObject>()
            val user = UserManager.getUser()
            eventList.forEach {
                // Only the event name and the user's objectId are sent, and eventBmobList keeps
                // eventList's order so results can later be matched back by index.
                eventBmobList.add(EventBmob(it.name, user.objectId))
            }

            BmobBatch().insertBatch(eventBmobList).doBatch(object : QueryListListener<BatchResult>() {
                override fun done(results: MutableList<BatchResult>?, ex: BmobException?) {
                    // ex==null：成功，其他失败，失败就下次再传，什么也不用做
                    if (ex != null) return

                    results?.forEachIndexed { index, result ->
                        if (result.error == null) {
                            // Result at position index belongs to eventList[index], so a row is
                            // marked uploaded only when its own insert reported no error.
                            eventList[index].state = 0
                            eventDao.updateEvent(eventList[index])
                        }
                    }
                }
            })
        }
        return Result.success()
    }

}
