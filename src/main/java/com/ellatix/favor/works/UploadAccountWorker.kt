/*
 * Uploads local account rows that are waiting for upload to the Bmob cloud in one batch insert,
 * tagging each row with the logged-in user's objectId. When the batch callback reports success,
 * every account whose matching result has no error gets state 0 and is written back through
 * AccountDao. Nothing is sent when the user is logged out or the pending list is empty.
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
import com.ellatix.favor.db.AccountDao
import com.ellatix.favor.manager.UserManager
import com.ellatix.favor.model.AccountBmob
import org.koin.core.KoinComponent

/**
 * 上传账单任务
 */
class UploadAccountWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams), KoinComponent {
    override fun doWork(): Result {
        val rootScope = getKoin().rootScope
        val accountDao: AccountDao by lazy { rootScope.get<AccountDao>() }
        // The pending list is read before the login check, so the DAO is queried even for a
        // logged-out user.
        val accountUploadList = accountDao.getAccountUploadList()
        if (UserManager.isLogin() && accountUploadList.isNotEmpty()) {
            val list = ArrayList<BmobObject>()
            val loginUser = UserManager.getUser()
            for (account in accountUploadList) {
                list.add(AccountBmob(
                    account.count, account.outIntype, account.eventId, account.people,
                    account.relationshipId, account.date, account.place, account.remark,
                    loginUser.objectId
                ))
            }
            // doWork returns success regardless of what the batch reports, so upload failures do
            // not change the worker result.
            BmobBatch().insertBatch(list).doBatch(object :
                QueryListListener<BatchResult>() {
                override fun done(results: List<BatchResult>?, ex: BmobException?) {
                    // A batch-level exception leaves every account unchanged.
                    if (ex == null) {
                        // Results are matched to accounts by position, so result i updates
                        // accountUploadList[i]; a failed item keeps its state.
                        results?.forEachIndexed { index, result ->
                            if (result.error == null) {
                                val account = accountUploadList[index]
                                account.state = 0
                                accountDao.updateAccount(account)
                            }
                        }
                    }
                }
            })
        }
        return Result.success()
    }
}
