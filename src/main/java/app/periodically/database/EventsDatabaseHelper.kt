/*
 * Creates and versions the SQLite database holding events, their dated history entries and
 * day-count correlations between pairs of events. One helper per process is handed out by
 * getInstance, always built on the application context. The open-helper framework calls onCreate
 * for a new file, onUpgrade to pass older schemas to DatabaseMigration, and onDowngrade to discard
 * every table and rebuild from scratch. onCreate builds the tables before the indexes, since the
 * indexes name history columns.
 */
package app.periodically.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast

import app.periodically.R

import migration.DatabaseMigration

/**
 * Version 6 is compared with the version stored in the file; a lower stored number goes through
 * onUpgrade and a higher one through onDowngrade.
 */
class EventsDatabaseHelper private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "periodically.db", null, 6) {
    private fun createIndexes(db: SQLiteDatabase) {
        db.execSQL("create index history_idx_01 on history (history_event_id);")
        db.execSQL("create index history_idx_02 on history (history_event_id, history_date);")
    }

    private fun createTables(db: SQLiteDatabase) {
        db.execSQL(
            "create table events (_id integer primary key autoincrement, events_name text not null, events_color_index integer not null, events_last_date text not null, events_prediction_date text not null, events_prediction_reminder_days integer not null, events_prediction_reminder_time text not null, events_lateness_reminder_days integer not null, events_lateness_reminder_time text not null, events_interval_reminder_days integer not null, events_interval_reminder_time text not null, events_archived integer not null);"
        )
        db.execSQL(
            "create table history (_id integer primary key, history_event_id integer not null, history_date text not null, history_note text, foreign key(history_event_id) references events(_id));"
        )
        // Each correlation row links two event ids with a number of days between them.
        db.execSQL("create table correlations (_id integer primary key, correlations_event_a integer not null, correlations_event_b integer not null, correlations_days integer not null, foreign key(correlations_event_a) references events(_id), foreign key(correlations_event_b) references events(_id));")
    }

    override fun onCreate(db: SQLiteDatabase) {
        createTables(db)
        createIndexes(db)
    }

    /**
     * A downgrade loses all events, history and correlations, since the tables are dropped and
     * recreated empty.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any failure to show the toast is swallowed so the reset below still runs.
        try {
            Toast.makeText(context, context.getString(R.string.error) + ": 9", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
        }
        // History and correlations are dropped before events because both reference events through
        // foreign keys.
        db.execSQL("drop table if exists correlations")
        db.execSQL("drop table if exists history")
        db.execSQL("drop table if exists events")
        onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // newVersion is not passed on, so the migration works from oldVersion alone.
        DatabaseMigration(context).migrate(db, oldVersion)
    }

    companion object {
        private var instance: EventsDatabaseHelper? = null

        /**
         * Synchronized so that two threads calling first at once cannot create two helpers.
         */
        @Synchronized
        fun getInstance(context: Context): EventsDatabaseHelper {
            if (instance == null) {
                instance = EventsDatabaseHelper(context.applicationContext)
            }
            return checkNotNull(instance)
        }
    }
}
