/*
 * Robolectric tests for the upload and download workers. Each test seeds the Favor database,
 * through the Koin DAOs or raw SQL, and the cloud folder, as one JSON file per table. It then runs
 * a single worker with TestWorkerBuilder and reads both sides back. The system property bmob.dir
 * chooses the cloud folder, and bmob.user sets the logged-in user id that uploads carry. After
 * each test the user is cleared and Koin is stopped, so the next test's application can start it
 * again.
 */
package com.ellatix.favor.works

import android.database.sqlite.SQLiteDatabase
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.testing.TestWorkerBuilder
import com.ellatix.favor.db.AccountDao
import com.ellatix.favor.db.EventDao
import com.ellatix.favor.model.Account
import com.ellatix.favor.model.Event
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executors

/** The workers run through WorkManager's test builder, on the app's Koin, Favor database and the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {

    /**
     * A fresh folder for each test, so cloud tables from one case never reach another.
     */
    @get:Rule
    val cloudDir = TemporaryFolder()
    /**
     * The workers and every direct DAO call run on this one thread, so test reads and writes never
     * overlap a worker's.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Looked up on each access, because every test's application starts its own Koin.
     */
    private val accountDao get() = GlobalContext.get().koin.get<AccountDao>()
    private val eventDao get() = GlobalContext.get().koin.get<EventDao>()

    @Before
    fun logIn() {
        // Cloud calls read this property each time, so setting it after the application has
        // started still takes effect.
        System.setProperty("bmob.dir", cloudDir.root.path)
        System.setProperty("bmob.user", "user1")
    }

    @After
    fun tearDown() {
        System.clearProperty("bmob.user")
        // Without this, the next test's FavorApplication.onCreate would fail at startKoin.
        stopKoin()
    }

    /** Room refuses the main thread, so the database is used on the workers' thread. */
    private fun <T> onWorkerThread(block: () -> T): T = executor.submit(block).get()

    /**
     * The builder runs doWork on the shared executor, and get blocks until the worker's Result.
     */
    private fun run(worker: Class<out Worker>) =
        TestWorkerBuilder.from(RuntimeEnvironment.getApplication(), worker, executor).build().startWork().get()

    /** Opens the Favor file beside Room (which has made the tables by then). */
    private fun <T> favor(block: (SQLiteDatabase) -> T): T = onWorkerThread {
        // This otherwise unused query makes Room open the file and create its schema before the
        // raw connection below.
        accountDao.accountUploadList
        // Flags 0 is OPEN_READWRITE without CREATE, and use closes the connection once the block
        // returns.
        SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Favor").path, null, 0).use(block)
    }

    /**
     * Each row becomes its column strings joined by "|", so a whole table can be compared with a
     * list literal.
     */
    private fun local(sql: String): List<String> = favor { db ->
        db.rawQuery(sql, null).use { c -> List(c.count) { c.moveToPosition(it); (0 until c.columnCount).joinToString("|") { i -> c.getString(i) } } }
    }

    /**
     * A table that was never written reads as empty; a missing file is itself what the logged-out
     * test expects for untouched tables.
     */
    private fun cloud(table: String): List<JsonObject> = File(cloudDir.root, "$table.json")
        .let { if (it.exists()) JsonParser.parseString(it.readText()).asJsonArray.map { row -> row.asJsonObject } else emptyList() }

    /**
     * Replaces the whole table file, each map becoming one JSON object.
     */
    private fun seedCloud(table: String, rows: List<Map<String, Any?>>) =
        File(cloudDir.root, "$table.json").writeText(Gson().toJson(rows))

    /**
     * id 0 lets Room generate the key; every other field is fixed so assertions can check exact
     * values.
     */
    private fun account(people: String, place: String?, state: Int) = Account(0L, 200.0, 1, 3L, people, 2L, 1700000000000L, place, "备注", state)

    @Test
    fun uploadAccountSendsPendingRowsAndMarksThemSynced() {
        // 王五 has state 0, so it is not pending and must not reach the cloud.
        onWorkerThread { listOf(account("张三", "酒店", 1), account("李四", null, 1), account("王五", null, 0)).forEach(accountDao::insertAccount) }

        assertEquals(ListenableWorker.Result.success(), run(UploadAccountWorker::class.java))

        val rows = cloud("AccountBmob")
        assertEquals(listOf("张三", "李四"), rows.map { it["people"].asString })
        assertEquals(listOf("user1", "user1"), rows.map { it["userId"].asString })
        // A delta of 0.0 demands that the amount survives upload exactly.
        assertEquals(200.0, rows[0]["count"].asDouble, 0.0)
        assertEquals("酒店", rows[0]["place"].asString)
        // Both uploaded rows were written back as synced, so nothing is left pending.
        assertEquals(emptyList<Account>(), onWorkerThread { accountDao.accountUploadList })
    }

    @Test
    fun rowRefusedInTheBatchStaysPending() {
        // A number under place fixes that column's type. 张三's string place is refused, while 李四's
        // null place sends no key and is accepted. That leaves 张三 pending and two rows in the
        // cloud: the seed plus 李四.
        seedCloud("AccountBmob", listOf(mapOf("objectId" to "old", "place" to 5)))
        onWorkerThread { listOf(account("张三", "酒店", 1), account("李四", null, 1)).forEach(accountDao::insertAccount) }

        run(UploadAccountWorker::class.java)

        assertEquals(listOf("张三"), onWorkerThread { accountDao.accountUploadList.map { it.people } })
        assertEquals(2, cloud("AccountBmob").size)
    }

    @Test
    fun uploadEventSendsPendingEvents() {
        // 婚礼 is pending and 满月 is already synced, so only 婚礼 should be sent.
        onWorkerThread { eventDao.insertEvent(Event("婚礼", 1)); eventDao.insertEvent(Event("满月", 0)) }

        run(UploadEventWorker::class.java)

        assertEquals(listOf("婚礼" to "user1"), cloud("EventBmob").map { it["name"].asString to it["userId"].asString })
        assertEquals(0, onWorkerThread { eventDao.eventUploadList.size })
    }

    @Test
    fun uploadRelationshipSendsPendingRelationships() {
        // Raw SQL, because RelationshipDao has no insert; the id is generated by SQLite.
        favor { it.execSQL("INSERT INTO Relationship (name, state) VALUES (?, ?)", arrayOf("同事", 1)) }

        run(UploadRelationshipWorker::class.java)

        assertEquals(listOf("同事" to "user1"), cloud("RelationshipBmob").map { it["name"].asString to it["userId"].asString })
        // The state column is read back as the string "0", meaning the row is marked synced.
        assertEquals(listOf("0"), local("SELECT state FROM Relationship"))
    }

    @Test
    fun downloadAccountInsertsOnlyThisUsersRowsAsSynced() {
        // The second row belongs to user2 and must not be downloaded.
        seedCloud("AccountBmob", listOf(
            mapOf("people" to "张三", "count" to 500.0, "place" to "酒店", "userId" to "user1"),
            mapOf("people" to "外人", "count" to 1.0, "userId" to "user2")))

        run(DownloadAccountWorker::class.java)

        // Downloaded rows arrive with state 0, so they are not sent straight back up.
        assertEquals(listOf("张三|500|酒店|0"), local("SELECT people, count, place, state FROM Account"))
    }

    @Test
    fun downloadEventSkipsEventsWithoutName() {
        // The nameless row and user2's row are both dropped, leaving only 婚礼.
        seedCloud("EventBmob", listOf(mapOf("name" to "婚礼", "userId" to "user1"), mapOf("userId" to "user1"), mapOf("name" to "乔迁", "userId" to "user2")))

        run(DownloadEventWorker::class.java)

        assertEquals(listOf("婚礼|0"), local("SELECT name, state FROM Event"))
    }

    @Test
    fun downloadReadsEveryPageOf500() {
        // 1200 rows read in pages of 500 take three pages: 500, 500 and 200. Equal total and
        // distinct counts show that no page was skipped or read twice.
        seedCloud("AccountBmob", List(1200) { mapOf("people" to "p$it", "userId" to "user1") })

        run(DownloadAccountWorker::class.java)

        assertEquals(listOf("1200|1200"), local("SELECT count(*), count(DISTINCT people) FROM Account"))
    }

    @Test
    fun loggedOutWorkersSucceedAndTouchNothing() {
        // With no user property, every worker sees a logged-out session.
        System.clearProperty("bmob.user")
        onWorkerThread { accountDao.insertAccount(account("张三", null, 1)); eventDao.insertEvent(Event("婚礼", 1)) }
        // A user1 event in the cloud that DownloadEventWorker must not bring down.
        seedCloud("EventBmob", listOf(mapOf("name" to "乔迁", "userId" to "user1")))

        listOf(UploadAccountWorker::class.java, UploadEventWorker::class.java, UploadRelationshipWorker::class.java,
            DownloadAccountWorker::class.java, DownloadEventWorker::class.java)
            .forEach { assertEquals(ListenableWorker.Result.success(), run(it)) }

        // The pending rows keep state 1, so nothing was uploaded.
        assertEquals(listOf("张三|1"), local("SELECT people, state FROM Account"))
        assertEquals(listOf("婚礼|1"), local("SELECT name, state FROM Event"))
        // The seeded file is the only one, so no worker created a cloud table.
        assertEquals(listOf("EventBmob.json"), cloudDir.root.list()!!.toList())
    }
}
