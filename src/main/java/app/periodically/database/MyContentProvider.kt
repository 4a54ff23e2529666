/*
 * Exposes the events, history and correlations tables through one ContentProvider authority. Each
 * call maps its URI with uriMatcher to a table name, a table URI for change notifications and, for
 * "table/#" item URIs, an "_id=" clause. query adds that clause with appendWhere, while update and
 * delete merge it with the caller's where through buildSelection. Successful writes notify the
 * table URI that query cursors watch, so observers reload. onCreate must run before any other
 * method, because it sets both lateinit fields.
 */
package app.periodically.database

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils

class MyContentProvider : ContentProvider() {
    /**
     * Set in onCreate; until then any call that matches a URI fails.
     */
    private lateinit var uriMatcher: UriMatcher

    private lateinit var openHelper: EventsDatabaseHelper

    /**
     * Item URIs map to their table's list URI, so observers of a table hear about changes to any
     * of its rows.
     */
    private fun getTableUri(uri: Uri?): Uri? {
        return when (uriMatcher.match(uri)) {
            ID_EVENTS_LIST, ID_EVENTS_ITEM -> eventsUri
            ID_HISTORY_LIST, ID_HISTORY_ITEM -> historyUri
            ID_CORRELATIONS_LIST, ID_CORRELATIONS_ITEM -> correlationsUri
            else -> null
        }
    }

    /**
     * The "#" patterns accept only digits, so segment 1 is the numeric id: "events/42" gives
     * "_id=42".
     */
    private fun getIdSelection(uri: Uri?): String? {
        return when (uriMatcher.match(uri)) {
            ID_EVENTS_LIST -> null
            ID_EVENTS_ITEM -> "_id=" + uri!!.getPathSegments()[1]
            ID_HISTORY_LIST -> null
            ID_HISTORY_ITEM -> "_id=" + uri!!.getPathSegments()[1]
            ID_CORRELATIONS_LIST -> null
            ID_CORRELATIONS_ITEM -> "_id=" + uri!!.getPathSegments()[1]
            else -> null
        }
    }

    // Restricts single-row URIs to their id, combined with the caller's selection if any.
    private fun buildSelection(uri: Uri?, extraSelection: String?): String? {
        // Null for list URIs, where callers fall back to their own where clause.
        val rawSelection = getIdSelection(uri)
        return when (uriMatcher.match(uri)) {
            ID_EVENTS_LIST, ID_HISTORY_LIST, ID_CORRELATIONS_LIST -> null
            ID_EVENTS_ITEM, ID_HISTORY_ITEM, ID_CORRELATIONS_ITEM -> {
                if (TextUtils.isEmpty(extraSelection)) {
                    rawSelection
                } else {
                    "$rawSelection AND ($extraSelection)"
                }
            }

            else -> null
        }
    }

    /**
     * Null for any URI outside the six registered patterns.
     */
    private fun getTableName(uri: Uri?): String? {
        when (uriMatcher.match(uri)) {
            ID_EVENTS_LIST, ID_EVENTS_ITEM -> return "events"
            ID_HISTORY_LIST, ID_HISTORY_ITEM -> return "history"
            ID_CORRELATIONS_LIST, ID_CORRELATIONS_ITEM -> return "correlations"
        }
        return null
    }

    override fun onCreate(): Boolean {
        openHelper = EventsDatabaseHelper.getInstance(checkNotNull(context))
        val matcher = UriMatcher(UriMatcher.NO_MATCH)
        matcher.addURI(AUTHORITY, "events", ID_EVENTS_LIST)
        matcher.addURI(AUTHORITY, "events/#", ID_EVENTS_ITEM)
        matcher.addURI(AUTHORITY, "history", ID_HISTORY_LIST)
        matcher.addURI(AUTHORITY, "history/#", ID_HISTORY_ITEM)
        matcher.addURI(AUTHORITY, "correlations", ID_CORRELATIONS_LIST)
        matcher.addURI(AUTHORITY, "correlations/#", ID_CORRELATIONS_ITEM)
        uriMatcher = matcher
        return true
    }

    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            ID_EVENTS_LIST -> "vnd.android.cursor.dir/vnd.app.periodically.events"
            ID_EVENTS_ITEM -> "vnd.android.cursor.item/vnd.app.periodically.events"
            ID_HISTORY_LIST -> "vnd.android.cursor.dir/vnd.app.periodically.history"
            ID_HISTORY_ITEM -> "vnd.android.cursor.item/vnd.app.periodically.history"
            ID_CORRELATIONS_LIST -> "vnd.android.cursor.dir/vnd.app.periodically.correlations"
            ID_CORRELATIONS_ITEM -> "vnd.android.cursor.item/vnd.app.periodically.correlations"
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
    }

    /**
     * An item URI inserts into the same table as its list URI; the returned URI is the table URI
     * with the new row id appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val tableName = getTableName(uri)
        val tableUri = getTableUri(uri)
        if (tableName == null || tableUri == null) {
            return null
        }
        // SQLiteDatabase.insert returns -1 on failure, which leads to a null result.
        val id = openHelper.writableDatabase.insert(tableName, null, values)
        return if (id > -1) {
            // Cursors from query watch the table URI, so they are told to reload.
            context?.contentResolver?.notifyChange(tableUri, null)
            ContentUris.withAppendedId(tableUri, id)
        } else {
            null
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = getTableName(uri)
        val idSelection = getIdSelection(uri)
        if (idSelection != null) {
            // The builder joins this clause with the caller's selection using AND.
            queryBuilder.appendWhere(idSelection)
        }
        val db = openHelper.readableDatabase
        val cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
        val context = context
        if (context != null) {
            // The cursor watches the table URI, not the item URI, so a change to any row of the
            // table reloads it.
            cursor.setNotificationUri(context.getContentResolver(), getTableUri(uri))
        }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, where: String?, selectionArgs: Array<String>?): Int {
        // For list URIs buildSelection is null and the caller's where is used unchanged.
        val selection = buildSelection(uri, where) ?: where
        val db = openHelper.writableDatabase
        val table = getTableName(uri)
        val rowsAffected = db.update(table!!, values, selection, selectionArgs)
        // Observers are told only when at least one row changed.
        if (rowsAffected > 0) context?.contentResolver?.notifyChange(getTableUri(uri)!!, null)
        return rowsAffected
    }

    override fun delete(uri: Uri, where: String?, selectionArgs: Array<String>?): Int {
        // With no id and no where, "1" matches every row and makes SQLite report how many rows it
        // deleted.
        val selection = buildSelection(uri, where) ?: where ?: "1"
        val db = openHelper.writableDatabase
        val table = getTableName(uri)
        val rowsAffected = db.delete(table!!, selection, selectionArgs)
        if (rowsAffected > 0) context?.contentResolver?.notifyChange(getTableUri(uri)!!, null)
        return rowsAffected
    }

    companion object {
        private const val AUTHORITY = "app.periodically.provider"
        @JvmField val eventsUri: Uri = Uri.parse("content://app.periodically.provider/events")
        @JvmField val historyUri: Uri = Uri.parse("content://app.periodically.provider/history")
        @JvmField val correlationsUri: Uri = Uri.parse("content://app.periodically.provider/correlations")
        /**
         * Match codes returned by uriMatcher; each table has a list code and an item code.
         */
        private const val ID_EVENTS_LIST = 1
        private const val ID_EVENTS_ITEM = 2
        private const val ID_HISTORY_LIST = 3
        private const val ID_HISTORY_ITEM = 4
        private const val ID_CORRELATIONS_LIST = 5
        private const val ID_CORRELATIONS_ITEM = 6

        fun getEventsUri(): Uri {
            return eventsUri
        }

        fun getHistoryUri(): Uri {
            return historyUri
        }

        fun getCorrelationsUri(): Uri {
            return correlationsUri
        }
    }
}
