/*
 * Mirrors the event upload for relationships: pending rows from RelationshipDao become
 * RelationshipBmob objects owned by the logged-in user and go out in one Bmob batch insert. The
 * asynchronous callback sets each saved row's state to 0 and writes it back. doWork returns
 * success whether or not the upload works.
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
import com.ellatix.favor.db.RelationshipDao
import com.ellatix.favor.manager.UserManager
import com.ellatix.favor.model.RelationshipBmob
import org.koin.core.KoinComponent
import org.koin.core.inject

class UploadRelationshipWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams), KoinComponent {


    override fun doWork(): Result {
        val relationshipDao: RelationshipDao by inject()

        val relationshipList = relationshipDao.relationshipUploadList
        // Nothing is sent when no user is logged in or no row is pending, and those rows stay
        // pending for a later run.
        if (UserManager.isLogin() && relationshipList.isNotEmpty()) {
            val relationshipBmobList = mutableListOf<BmobObject>()
            val user = UserManager.getUser()
            relationshipList.forEach {
                relationshipBmobList.add(RelationshipBmob(it.name, user.objectId))
            }

            BmobBatch().insertBatch(relationshipBmobList).doBatch(object : QueryListListener<BatchResult>() {
                override fun done(results: MutableList<BatchResult>?, ex: BmobException?) {
                    // ex==null：成功，其他失败，失败就下次再传，什么也不用做
                    if (ex != null) return

                    results?.forEachIndexed { index, result ->
                        if (result.error == null) {
                            // results[index] is taken to describe relationshipList[index], so both
                            // lists must keep the same order; rows whose insert failed are left
                            // untouched.
                            relationshipList[index].state = 0
                            relationshipDao.updateRelationship(relationshipList[index])
                        }
                    }
                }
            })
        }
        return Result.success()
    }

}
