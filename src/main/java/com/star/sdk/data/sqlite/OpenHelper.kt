/*
 * Creates the four tables of the local analytics store on the first open of the database: raw
 * reports, user events, event configuration and screen touches. Table names come from SQLiteDB's
 * constants, so both classes must agree.
 */
package com.star.sdk.data.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 *
 * @Description: 创建本地数据表
 */
class OpenHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // The report and user-event tables keep each row as uid plus a data text, with no key or
        // ordering column.
        db.execSQL("CREATE TABLE ${SQLiteDB.TABLE_NAME} (uid TEXT, data TEXT)")
        db.execSQL("CREATE TABLE ${SQLiteDB.TABLE_USER_EVENT} (uid TEXT, data TEXT)")
        // The columns follow EventConfigBean's fields, with collection_limit stored as
        // collectionLimit and the Boolean status as an INTEGER, since SQLite has no boolean type.
        db.execSQL("CREATE TABLE ${SQLiteDB.TABLE_NAME_EVENT_CONFIG} (eventConfigId TEXT, uid TEXT, event TEXT, " +
                "status INTEGER, interval INTEGER, collectionLimit INTEGER, starDate INTEGER, clickRnk INTEGER, totalClickRnk INTEGER)")
        // clickRnk and eventConfigId let screen-touch rows be read in clickRnk order and deleted
        // by clickRnk range for one configuration, as Example does.
        db.execSQL("CREATE TABLE ${SQLiteDB.TABLE_NAME_SCREEN_TOUCH} (uid TEXT, data TEXT, clickRnk INTEGER, eventConfigId TEXT)")
    }

    /**
     * The schema is created only in onCreate, so a version change adds no tables or columns here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
