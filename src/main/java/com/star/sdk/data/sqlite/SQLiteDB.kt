/*
 * A single shared SQLite store keeps SDK analytics data in four tables: event configurations,
 * queued report rows (a general table and a user-event table), and screen-touch rows tagged with
 * an eventConfigId and a clickRnk. getInstance builds the one instance, which opens a writable
 * database once and reuses that handle in every method. Report rows are written with
 * saveEventDataInfo, read singly or all at once, and removed by uid. Screen-touch rows can be read
 * as one list, in pages guarded by a memory check, or streamed one at a time, always in ascending
 * clickRnk order, and are removed by an inclusive clickRnk range. Most failures are caught and
 * logged, and the method then returns 0, null or an empty or partial list instead of throwing.
 */
package com.star.sdk.data.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Debug
import android.text.TextUtils
import com.star.sdk.data.bean.DataReportBean
import com.star.sdk.data.bean.EventConfigBean
import com.star.sdk.data.utils.WCommonUtil

/**
 *
 * @Description: 本地数据表
 */

class SQLiteDB private constructor(context: Context) {
    companion object {
        const val DB_NAME = "Star_Sdk_Data_Sqlite"  // local database
        const val VERSION = 1   //database version
        const val TABLE_NAME = "sdk_data_table"  // table name
        const val TABLE_USER_EVENT = "sdk_data_table_user_event"  // table name
        const val TABLE_NAME_EVENT_CONFIG = "sdk_data_table_event_config"  // table name
        const val TABLE_NAME_SCREEN_TOUCH = "sdk_data_table_screen_touch"  // table name
        private var sqliteDB: SQLiteDB? = null
        /**
         * Synchronized, so concurrent first calls still create only one instance; the Context from
         * the first call is the one kept, and later Context arguments are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): SQLiteDB {
            if (sqliteDB == null) {
                sqliteDB = SQLiteDB(context)
            }
            return sqliteDB as SQLiteDB
        }
    }

    /**
     * 20971520 bytes is 20 × 1024 × 1024, matching the 20MB note.
     */
    private val expectationMemory = 20971520 // 20MB
    /**
     * Serves both as the LIMIT count in queryByPage and as the full-page test that lets
     * queryAllWithPaging ask for another page.
     */
    private val PAGE_SIZE = 100 // 每页查询数量

    private val dbHelper: OpenHelper = OpenHelper(context, DB_NAME, null, VERSION)
    /**
     * Opened eagerly in the constructor, so the first getInstance call does the disk work of
     * opening or creating the database.
     */
    private val db: SQLiteDatabase = dbHelper.writableDatabase

    /**
     * Returns the row id from insert, which is -1 when SQLite rejects the row; if an exception is
     * thrown, the method returns 0 instead.
     */
    fun saveEventConfig(bean: EventConfigBean):Long{
        try {
            val cv = ContentValues()
            // When eventConfigId is null the row is keyed by configId, and queryEventConfig and
            // updateEventConfig look rows up by that column.
            cv.put("eventConfigId", bean.eventConfigId?:bean.configId)
            cv.put("uid", bean.uid)
            cv.put("event", bean.event)
            // A null status is stored as 0, the same as false.
            cv.put("status", if(bean.status == true)1 else 0)
            cv.put("interval", bean.interval)
            cv.put("collectionLimit", bean.collection_limit)
            cv.put("starDate", bean.starDate)
            cv.put("clickRnk", bean.clickRnk)
            cv.put("totalClickRnk", bean.totalClickRnk)
            return db.insert(TABLE_NAME_EVENT_CONFIG, null, cv)
        }catch (e: Exception){
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Only the first matching row is read; the method returns null when no row matches or when the
     * query fails.
     */
    fun queryEventConfig(eventConfigId:String):EventConfigBean?{
        var bean: EventConfigBean? = null
        try {
            WCommonUtil.wLogD("事件配置查询eventConfigId:$eventConfigId")
            val cursor: Cursor = db.rawQuery("SELECT * FROM $TABLE_NAME_EVENT_CONFIG WHERE eventConfigId=?",
                arrayOf(eventConfigId))
            if (cursor.moveToFirst()) {
                val uid = cursor.getString(cursor.getColumnIndex("uid"))
                val event = cursor.getString(cursor.getColumnIndex("event"))
                val interval = cursor.getInt(cursor.getColumnIndex("interval"))
                val collectionLimit = cursor.getLong(cursor.getColumnIndex("collectionLimit"))
                val starDate = cursor.getLong(cursor.getColumnIndex("starDate"))
                val clickRnk = cursor.getLong(cursor.getColumnIndex("clickRnk"))
                val totalClickRnk = cursor.getLong(cursor.getColumnIndex("totalClickRnk"))
                val status = cursor.getInt(cursor.getColumnIndex("status")) == 1
                // The returned bean carries the eventConfigId argument rather than a value read
                // from the row.
                bean = EventConfigBean(
                    event,
                    status,
                    interval,
                    collectionLimit,
                    starDate,
                    clickRnk,
                    totalClickRnk,
                    uid,
                    eventConfigId
                )
            }
            cursor.close()
        } catch (e: Exception) {
            WCommonUtil.wLogE("数据查询失败(eventConfigId:$eventConfigId)e：$e", clearAll = true)
        }
        return bean
    }

    /**
     * Returns the number of rows changed; uid and event are left as they were, and rows are
     * matched on bean.eventConfigId alone.
     */
    fun updateEventConfig(bean: EventConfigBean):Int{
        return try {
            val cv = ContentValues()
            cv.put("starDate", bean.starDate)
            cv.put("interval", bean.interval)
            cv.put("collectionLimit", bean.collection_limit)
            cv.put("clickRnk", bean.clickRnk)
            cv.put("totalClickRnk", bean.totalClickRnk)
            cv.put("status", if(bean.status == true)1 else 0)
            db.update(TABLE_NAME_EVENT_CONFIG, cv, "eventConfigId=?",
                arrayOf(bean.eventConfigId))
        } catch (e: Exception) {
            WCommonUtil.wLogE("更新事件(${bean.event})配置异常：$e", clearAll = true)
            0
        }
    }

    fun saveEventDataInfo(bean: DataReportBean, isUserEvent: Boolean = false):Long{
        try {
            val cv = ContentValues()
            cv.put("uid", bean.uid)
            cv.put("data", bean.data)
            // isUserEvent picks the user-event table; otherwise the general report table is used,
            // and deleteByContent and queryAllEventData choose their table the same way.
            val table = if(!isUserEvent)TABLE_NAME else TABLE_USER_EVENT
            return db.insert(table, null, cv)
        }catch (e: Exception){
            e.printStackTrace()
        }

        return 0
    }

    /**
     * An empty or null uid returns 0 without touching the database; otherwise every row with that
     * uid in the chosen table is deleted and the count is returned.
     */
    @Synchronized
    fun deleteByContent(uid:String?, isUserEvent: Boolean = false):Int{
        if(TextUtils.isEmpty(uid)){
            return 0;
        }

        return try {
            val table = if(!isUserEvent)TABLE_NAME else TABLE_USER_EVENT
            db.delete(table, "uid=?", arrayOf(uid))
        } catch (e: Exception) {
            WCommonUtil.wLogE("数据($uid)删除异常e：$e", clearAll = true)
            0
        }
    }

    /**
     * Reads only the general table, never the user-event table. With no ORDER BY, which single row
     * comes back is up to SQLite; the method returns null when the table is empty or the query
     * fails.
     */
    fun queryEventDataInfo():DataReportBean?{
        try {
            val cursor: Cursor =
                db.rawQuery("select * from $TABLE_NAME limit ?", arrayOf<String>("1"))
            if (cursor.moveToFirst()) {
                val uid = cursor.getString(cursor.getColumnIndex("uid"))
                val data = cursor.getString(cursor.getColumnIndex("data"))
                val bean = DataReportBean(data, uid)
                cursor.close()
                return bean
            }
            cursor.close()
        }catch (e: Exception){
            WCommonUtil.wLogE("数据查询失败e：$e", clearAll = true)
        }

        return null
    }
    /**
     *
     * @Description: load all locally stored event data
     */
    fun queryAllEventData(isUserEvent: Boolean = false):MutableList<DataReportBean>{
        // The whole table is loaded into memory. If reading fails partway, the rows read so far
        // are still returned.
        val dataList: MutableList<DataReportBean> = ArrayList()
        try {
            val table = if(!isUserEvent)TABLE_NAME else TABLE_USER_EVENT
            val cursor: Cursor = db.rawQuery("SELECT * FROM $table", null)
            // use closes the cursor even when reading throws.
            cursor.use {
                while (cursor.moveToNext()) {
                    val uid = cursor.getString(cursor.getColumnIndex("uid"))
                    val data = cursor.getString(cursor.getColumnIndex("data"))
                    val bean = DataReportBean(data, uid)
                    dataList.add(bean)
                }
            }
        } catch (e: Exception) {
            WCommonUtil.wLogE("数据查询失败e：$e", clearAll = true)
        }

        WCommonUtil.wLogD("（${isUserEvent}）查询本地事件存储记录结果dataList：${dataList.size}")
        return dataList
    }

    /**
     * clickRnk and eventConfigId come from the arguments, not from the bean; they are the keys
     * used later for ordering, paging and range deletes.
     */
    fun saveEventScreenTouch(bean: DataReportBean, clickRnk: Long, eventConfigId:String):Long{
        try {
            val cv = ContentValues()
            cv.put("uid", bean.uid)
            cv.put("data", bean.data)
            cv.put("clickRnk", clickRnk)
            cv.put("eventConfigId", eventConfigId)
            return db.insert(TABLE_NAME_SCREEN_TOUCH, null, cv)
        }catch (e: Exception){
            WCommonUtil.wLogE("屏幕事件数据保存异常：$e", clearAll = true)
            e.printStackTrace()
        }

        return 0
    }


    /**
     * Reads every row for one configuration into a list, ordered by clickRnk. The read runs inside
     * a transaction that is always ended in finally and marked successful only if every row was
     * read.
     */
    fun queryAllScreenEventData(eventConfigId:String): MutableList<DataReportBean> {
        val dataList = mutableListOf<DataReportBean>()
        db.beginTransaction()
        try {
            val cursor = db.rawQuery(
                """
            SELECT uid, data, clickRnk 
            FROM $TABLE_NAME_SCREEN_TOUCH 
            WHERE eventConfigId=? 
            ORDER BY clickRnk ASC
        """.trimIndent(),
                arrayOf(eventConfigId)
            )
            cursor.use {
                val uidIndex = it.getColumnIndex("uid")
                // require throws IllegalArgumentException, which neither catch clause handles; it
                // reaches the caller after finally has ended the transaction.
                require(uidIndex >= 0)
                val dataIndex = it.getColumnIndex("data")
                require(dataIndex >= 0)
                val clickRnkIndex = it.getColumnIndex("clickRnk")
                require(clickRnkIndex >= 0)

                while (it.moveToNext()) {
                    val uid = it.getString(uidIndex)
                    val data = it.getString(dataIndex)
                    val clickRnk = it.getLong(clickRnkIndex)

                    dataList.add(
                        DataReportBean(
                        data,
                        uid,
                        clickRnk
                    )
                    )
                }
            }
            db.setTransactionSuccessful()
        } catch (e: SQLiteException) {
            WCommonUtil.wLogE("数据库操作失败：${e.stackTraceToString()}", clearAll = true)
        } catch (e: IllegalStateException) {
            WCommonUtil.wLogE("游标状态异常：${e.stackTraceToString()}", clearAll = true)
        } finally {
            db.endTransaction()
        }
        return dataList
    }


    /**
     * Hands rows to callback one page at a time and checks memory before each query. With 250 rows
     * the pages hold 100, 100 and 50 rows, and the short page stops the loop. With exactly 200
     * rows a third, empty query ends it. Exceptions thrown by callback are also caught and logged
     * here.
     */
    fun queryAllWithPaging(eventConfigId: String, callback: (List<DataReportBean>) -> Unit) {
        try {
            var page = 0
            while (!isMemoryCritical()) {
                val result = queryByPage(eventConfigId, page)
                WCommonUtil.wLogD("屏幕打点-本地记录size:${result.size}")
                if (result.isEmpty()) return
                callback(result)

                if (result.size != PAGE_SIZE) return
                page++
            }
            // Reached only when isMemoryCritical returned true, so any pages not yet read are
            // skipped.
            WCommonUtil.wLogW("内存超过限制-立即停止", clearAll = true)
        }catch (e: Exception){
            WCommonUtil.wLogW("屏幕打点事件异常e:${e.stackTraceToString()}", clearAll = true)
        }
    }

    /**
     * Example: with maxMemory at 256MB, the limits are 217.6MB of used Java heap or 128MB of
     * native heap. An exception counts as not critical, so paging goes on.
     */
    private fun isMemoryCritical(): Boolean {
        return try {
            val runtime = Runtime.getRuntime()

            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val usedMemory = totalMemory - freeMemory
            val nativeHeap = Debug.getNativeHeapAllocatedSize()
            WCommonUtil.wLogD("内存占用\nmaxMemory：${maxMemory / 1024}kb\ntotalMemory:${totalMemory / 1024}kb\nusedMemory:${usedMemory / 1024}kb" +
                    "\nnativeMem:${nativeHeap / 1024}kb\nfreeMemory:${freeMemory / 1024}kb\n占比:${((usedMemory).toFloat() / (maxMemory).toFloat())}" +
                    "\nnativeMem 占比：${(nativeHeap).toFloat() / (maxMemory).toFloat()}")
            usedMemory > maxMemory * 0.85 || nativeHeap > maxMemory * 0.5
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Offset paging: page 2 builds the limit "200,100", which is SQLite's offset,count form. Pages
     * stay consistent only if the table's rows for this eventConfigId don't change between calls.
     */
    private fun queryByPage(eventConfigId: String, page: Int): List<DataReportBean> {
        val offset = page * PAGE_SIZE
        val cursor = db.query(
            TABLE_NAME_SCREEN_TOUCH,
            arrayOf("uid", "data", "clickRnk"),
            "eventConfigId=?",
            arrayOf(eventConfigId),
            null,
            null,
            "clickRnk ASC",
            "$offset,$PAGE_SIZE"
        )

        // The cursor is closed once parsing returns or throws.
        return cursor.use { parseCursorToBeans(it) }
    }

    private fun parseCursorToBeans(cursor: Cursor): List<DataReportBean> {
        val uidIndex = cursor.getColumnIndex("uid")
        val dataIndex = cursor.getColumnIndex("data")
        val clickRnkIndex = cursor.getColumnIndex("clickRnk")

        // If any of the three columns is missing, the result is an empty list, which
        // queryAllWithPaging treats as the end of the data.
        if (uidIndex < 0 || dataIndex < 0 || clickRnkIndex < 0) return emptyList()

        // cursor.count forces the query to run to its end so the list can be sized before rows are
        // read.
        val list = ArrayList<DataReportBean>(cursor.count) // 预分配容量
        while (cursor.moveToNext()) {
            list.add(
                DataReportBean(
                    uid = cursor.getString(uidIndex),
                    data = cursor.getString(dataIndex),
                    clickRnk = cursor.getLong(clickRnkIndex)
                )
            )
        }
        return list
    }

    /**
     * Streams rows to processor one by one without building a list, so memory stays flat for large
     * tables. Only SQLiteException is caught here; exceptions from processor or require go to the
     * caller, while use still closes the cursor.
     */
    fun processScreenEventData(eventConfigId: String, processor: (DataReportBean) -> Unit) {
        try {
            val cursor = db.rawQuery(
                """
            SELECT uid, data, clickRnk 
            FROM $TABLE_NAME_SCREEN_TOUCH 
            WHERE eventConfigId=? 
            ORDER BY clickRnk ASC
        """.trimIndent(),
                arrayOf(eventConfigId)
            )
            cursor.use {
                val uidIndex = it.getColumnIndex("uid")
                require(uidIndex >= 0)
                val dataIndex = it.getColumnIndex("data")
                require(dataIndex >= 0)
                val clickRnkIndex = it.getColumnIndex("clickRnk")
                require(clickRnkIndex >= 0)

                while (it.moveToNext()) {
                    val uid = it.getString(uidIndex)
                    val data = it.getString(dataIndex)
                    val clickRnk = it.getLong(clickRnkIndex)

                    val bean = DataReportBean(
                        data,
                        uid,
                        clickRnk
                    )
                    processor(bean)
                }
            }
        } catch (e: SQLiteException) {
            WCommonUtil.wLogE("流式查询失败: ${e.message}")
        }
    }

    /**
     * Both bounds are inclusive: 5 and 9 remove clickRnk 5, 6, 7, 8 and 9 for that configuration
     * only. The method returns the count removed, or 0 on an exception.
     */
    fun deleteEventScreenTouch(starClickRnk:Long, endClickRnk:Long, eventConfigId: String):Int{

        return try {
            db.delete(TABLE_NAME_SCREEN_TOUCH,
                "clickRnk >= ? AND clickRnk <= ? AND eventConfigId = ?",
                arrayOf(starClickRnk.toString(), endClickRnk.toString(), eventConfigId))
        } catch (e: Exception) {
            WCommonUtil.wLogE("数据(starClickRnk:$starClickRnk>>>endClickRnk:$endClickRnk)删除异常e：$e", clearAll = true)
            0
        }
    }

    private class EarlyTerminationException : RuntimeException()
}
