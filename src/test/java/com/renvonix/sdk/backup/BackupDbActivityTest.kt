/*
 * Robolectric tests that drive the backup screen. Each test opens the activity, taps views and
 * confirms the resulting dialog, then checks toasts, the head icon, the list rows and the cloud
 * JSON tables. Login state is the profile JSON kept in app-private preferences under
 * WXConstant.LoginUserInfo. The system property wechat.userinfo supplies the profile that a WeChat
 * login returns, and without it login fails. cloudBackup saves records the way a backup does, so
 * the list, restore and delete tests start from existing cloud rows.
 */
package com.renvonix.sdk.backup

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bmob.v3.datatype.BmobFile
import cn.bmob.v3.listener.SaveListener
import cn.bmob.v3.listener.UploadFileListener
import cn.bmob.v3.exception.BmobException
import com.ellatix.favor.db.EventDao
import com.ellatix.favor.model.Event
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renvonix.sdk.R
import com.renvonix.sdk.advip.wxpay.UserInfoActivity
import com.renvonix.sdk.advip.wxpay.WXConstant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/** Drives the backup screen as a user would, on the app started from the manifest and the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackupDbActivityTest {

    @get:Rule
    val cloudDir = TemporaryFolder()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val favor get() = app.getDatabasePath("Favor")
    /**
     * Shared by logIn and the WeChat property. Its nickname 小明 and unionid union1 are what later
     * assertions and cloudBackup's default unionid match.
     */
    private val userJson = """{"openid":"o1","nickname":"小明","sex":1,"city":"杭州","unionid":"union1"}"""

    @Before
    fun setUp() {
        System.setProperty("bmob.dir", cloudDir.root.path)
        // Cleared so a login fails unless the test itself supplies a profile.
        System.clearProperty("wechat.userinfo")
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * Runs the tasks posted to the main looper, so dialog and cloud callbacks have landed before
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stored where UserInfoActivity reads it; commit writes it before the screen opens.
     */
    private fun logIn() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString(WXConstant.LoginUserInfo, userJson).commit()

    /**
     * setup takes the activity through create, start and resume, and idle lets the work posted by
     * onResume finish.
     */
    private fun open(): ActivityController<BackupDbActivity> = Robolectric.buildActivity(BackupDbActivity::class.java).setup().also { idle() }

    private fun tap(view: View) = view.performClick().also { idle() }

    /** Holds a finger on the view past the long-press timeout, then lifts it. */
    private fun longPress(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The UP carries event time 1000 ms, matching the second the looper was advanced.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    /**
     * Every action here waits for a confirmation dialog, and this taps its positive button.
     */
    private fun confirm() = tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))

    /**
     * Plain text rather than SQLite is enough, because backup uploads the bytes and compares MD5s;
     * the databases folder is created first.
     */
    private fun writeFavor(text: String) = favor.apply { parentFile!!.mkdirs() }.writeText(text)

    private fun cloud(table: String): List<JsonObject> = File(cloudDir.root, "$table.json")
        .let { if (it.exists()) JsonParser.parseString(it.readText()).asJsonArray.map { row -> row.asJsonObject } else emptyList() }

    /** A backup already in the cloud, as backupDB leaves one. */
    private fun cloudBackup(content: String, unionid: String = "union1", appid: String = WXConstant.APP_ID, delete: Boolean = false) {
        val file = cloudDir.newFile().apply { writeText(content) }
        val bmobFile = BmobFile(file)
        // The upload comes first, so the record saved below refers to a file that is already
        // stored.
        bmobFile.uploadblock(object : UploadFileListener() { override fun done(e: BmobException?) {} })
        BackupDbFile().apply {
            // appid, unionid and isDelete are the fields the list filters on.
            this.appid = appid; this.unionid = unionid; isDelete = delete; this.bmobFile = bmobFile
            // The size feeds the row label, and the MD5 is what the unchanged-data checks compare.
            backupFileSize = file.length(); mD5File = MD5Utils.getMD5FromFile(file.path)
        }.save(object : SaveListener<String>() { override fun done(objectId: String?, e: BmobException?) {} })
    }

    /**
     * Only the rows currently laid out as children of the RecyclerView.
     */
    private fun BackupDbActivity.rows(): List<View> = requireViewById<RecyclerView>(R.id.recyclerview_db).let { list -> List(list.childCount) { list.getChildAt(it) } }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * The resource id the head image's drawable was created from.
     */
    private fun ImageView.icon() = shadowOf(drawable).createdFromResId

    @Test
    fun opensLoggedOutWithLoginHint() {
        val activity = open().get()

        // Logged out, the screen opens with a login hint and an empty list.
        assertEquals("点击右上角登录，查看历史备份", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.icon_no_idcard, activity.requireViewById<ImageView>(R.id.mine_user_head).icon())
        assertEquals(0, activity.rows().size)
    }

    @Test
    fun weChatLoginStoresUserAndSavesOrUpdatesCloudRecord() {
        System.setProperty("wechat.userinfo", userJson)
        val activity = open().get()

        // While logged out, tapping the head leads into login once it is confirmed.
        tap(activity.requireViewById(R.id.mine_user_head))
        confirm()

        assertEquals("身份登陆校验成功", ShadowToast.getTextOfLatestToast())
        assertEquals(userJson, app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getString(WXConstant.LoginUserInfo, ""))
        assertEquals(R.drawable.icon_idcard, activity.requireViewById<ImageView>(R.id.mine_user_head).icon())
        assertEquals(listOf("小明"), cloud("WXUserInfo").map { it["nickname"].asString })

        System.setProperty("wechat.userinfo", userJson.replace("小明", "大明"))
        // A second login with the same unionid must update the existing cloud row, so the table
        // still holds one user, now 大明.
        activity.startLogin()
        idle()
        confirm()

        assertEquals(listOf("大明"), cloud("WXUserInfo").map { it["nickname"].asString })
    }

    @Test
    fun weChatLoginWithoutWeChatShowsItsError() {
        val activity = open().get()

        // Logged out, the backup button leads into login, and with no profile property that login
        // fails.
        tap(activity.requireViewById(R.id.no_ad_reward))
        confirm()

        assertEquals("未安装微信,请先安装微信", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.icon_no_idcard, activity.requireViewById<ImageView>(R.id.mine_user_head).icon())
    }

    @Test
    fun backupUploadsFavorAndListsIt() {
        logIn()
        writeFavor("gift ledger data")
        val activity = open().get()

        tap(activity.requireViewById(R.id.no_ad_reward))
        confirm()

        assertEquals("备份成功", ShadowToast.getTextOfLatestToast())
        val record = cloud("BackupDbFile").single()
        assertEquals(MD5Utils.getMD5FromFile(favor.path), record["MD5File"].asString)
        assertEquals("gift ledger data", File(record["bmobFile"].asJsonObject["url"].asString).readText())
        val row = activity.rows().single()
        // "gift ledger data" is 16 bytes, hence 16.0B.
        assertEquals("Favor        大小：16.0B", row.text(R.id.settings_item_sub))
        // The tag marks the backup whose content matches the local file.
        assertEquals(View.VISIBLE, row.requireViewById<View>(R.id.item_tag).visibility)
    }

    @Test
    fun backupHoldsWhatTheAppHasWritten() {
        logIn()
        // Room refuses the main thread. Because of TRUNCATE journaling, the committed row is
        // already inside the Favor file that gets uploaded.
        thread { GlobalContext.get().koin.get<EventDao>().insertEvent(Event("婚礼", 1)) }.join()
        val activity = open().get()

        tap(activity.requireViewById(R.id.no_ad_reward))
        confirm()

        val upload = cloud("BackupDbFile").single()["bmobFile"].asJsonObject["url"].asString
        SQLiteDatabase.openDatabase(upload, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(1L, DatabaseUtils.queryNumEntries(it, "Event")) }
    }

    @Test
    fun backupTipsForMissingAndUnchangedDatabase() {
        logIn()
        val activity = open().get()

        tap(activity.requireViewById(R.id.no_ad_reward))
        confirm()
        // With no database file yet, backup stops before uploading.
        assertEquals("数据文件不存在", ShadowToast.getTextOfLatestToast())

        writeFavor("gift ledger data")
        // An identical backup exists, but under union2, so this user's first backup still
        // succeeds.
        cloudBackup("gift ledger data", unionid = "union2")
        tap(activity.requireViewById(R.id.no_ad_reward))
        confirm()
        assertEquals("备份成功", ShadowToast.getTextOfLatestToast())
        tap(activity.requireViewById(R.id.no_ad_reward))
        confirm()
        // The same content is now in this user's own backups, so no new record is added: union2's
        // and the one new one make two.
        assertEquals("数据未改变，无需重复备份", ShadowToast.getTextOfLatestToast())
        assertEquals(2, cloud("BackupDbFile").size)
    }

    @Test
    fun listShowsThisUsersBackupsNewestFirstAndTagsTheLocalOne() {
        logIn()
        writeFavor("second")
        cloudBackup("first")
        cloudBackup("second")
        // Of the five records, the deleted, other-user and other-app ones are hidden, leaving
        // first and second.
        cloudBackup("deleted", delete = true)
        cloudBackup("other user", unionid = "union2")
        cloudBackup("other app", appid = "another")
        val activity = open().get()

        assertEquals(R.drawable.icon_idcard, activity.requireViewById<ImageView>(R.id.mine_user_head).icon())
        // Newest first: "second" is 6 bytes and "first" is 5.
        assertEquals(listOf("6.0B", "5.0B"), activity.rows().map { it.text(R.id.settings_item_sub).substringAfter("大小：") })
        // Only "second" equals the local file, so only that row is tagged.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), activity.rows().map { it.requireViewById<View>(R.id.item_tag).visibility })

        cloudBackup("newest")
        // A refresh picks up the record saved after the screen opened.
        activity.onRefresh()
        idle()
        assertEquals(3, activity.rows().size)
    }

    @Test
    fun restoreReplacesFavorAfterBackingUpTheCurrentOne() {
        logIn()
        writeFavor("current")
        cloudBackup("chosen")
        cloudBackup("current", unionid = "union2")
        val activity = open().get()

        tap(activity.rows().single())
        confirm()

        assertEquals("恢复备份成功", ShadowToast.getTextOfLatestToast())
        assertEquals("chosen", favor.readText())
        // Restoring first backs up the current file as a new union1 record. union2's identical
        // copy does not count because it belongs to another user.
        assertEquals(listOf("union1", "union2", "union1"), cloud("BackupDbFile").map { it["unionid"].asString })

        // Tapping the row again compares it with the restored file, which now has the same
        // content.
        tap(activity.rows().single())
        confirm()
        assertEquals("本地数据一样，无需恢复", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteMarksTheRecordAndDropsTheRow() {
        logIn()
        cloudBackup("older")
        cloudBackup("newest")
        val activity = open().get()

        // Rows are newest first, so this deletes the "newest" record.
        longPress(activity.rows()[0])
        confirm()

        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        // Records stay in save order: "older" is untouched and "newest" is marked deleted rather
        // than removed.
        assertEquals(listOf(false, true), cloud("BackupDbFile").map { it["isDelete"].asBoolean })
        // Only "older" remains listed, 5 bytes.
        assertEquals(listOf("5.0B"), activity.rows().map { it.text(R.id.settings_item_sub).substringAfter("大小：") })
    }

    @Test
    fun helpShowsTheHelpDialog() {
        tap(open().get().requireViewById(R.id.mine_user_hlep))

        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("查看历史备份必须先进行登录"))
    }

    @Test
    fun homeFinishesTheScreen() {
        val activity = open().get()

        shadowOf(activity).clickMenuItem(android.R.id.home)

        assertTrue(activity.isFinishing)
    }

    @Test
    fun avatarOpensUserInfoWhoseLogoutLeavesTheScreenLoggedOut() {
        logIn()
        val controller = open()

        tap(controller.get().requireViewById(R.id.mine_user_head))
        // The user-info screen is started from the intent the backup screen fired.
        val userInfo = Robolectric.buildActivity(UserInfoActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup().get()
        assertEquals("小明", userInfo.requireViewById<TextView>(R.id.user_nickname).text.toString())
        tap(userInfo.requireViewById(R.id.user_logout))
        // Pause and resume make the backup screen reread login state in onResume.
        controller.pause().resume()
        idle()

        assertTrue(userInfo.isFinishing)
        assertEquals(R.drawable.icon_no_idcard, controller.get().requireViewById<ImageView>(R.id.mine_user_head).icon())
        assertEquals("点击右上角登录，查看历史备份", ShadowToast.getTextOfLatestToast())
    }
}
