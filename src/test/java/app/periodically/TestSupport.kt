/*
 * Test helpers: one clears the static state that Robolectric carries between tests, and the other
 * writes an old-schema database file for migration tests.
 */
package app.periodically

import android.database.sqlite.SQLiteDatabase
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import app.periodically.database.EventsDatabaseHelper
import app.periodically.database.MyContentProvider
import org.robolectric.Robolectric
import java.io.File

/**
 * Robolectric keeps statics from test to test: each test begins on a new database, with a provider
 * that opens it, FileProvider forgets the folders of the test before, no snackbar of the test
 * before is still queued ahead of this test's, and the activities of earlier tests, which
 * Robolectric keeps alive, are not recreated by a night mode that this test sets.
 */
fun resetDatabase() {
    // The helper's singleton lives in a private static field named instance.
    val field = EventsDatabaseHelper::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as EventsDatabaseHelper?)?.close()
    field.set(null, null)
    // Registers the provider under its authority, so content URIs reach it.
    Robolectric.setupContentProvider(MyContentProvider::class.java, "app.periodically.provider")
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}

/** A version-1 database: events without reminders or archive flag, history without notes. */
fun writeVersionOneDatabase(file: File) {
    file.parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("create table events (_id integer primary key autoincrement, events_name text not null, events_color_index integer not null, events_last_date text not null, events_prediction_date text not null)")
        db.execSQL("create table history (_id integer primary key, history_event_id integer not null, history_date text not null)")
        // Event 7, with history row 11 pointing at it, lets a test check that the ids and the link
        // survive migration.
        db.execSQL("insert into events values (7, 'Haircut', 3, '20261201', '20261231')")
        db.execSQL("insert into history values (11, 7, '20261201')")
        // Sets SQLite's user_version, which SQLiteOpenHelper compares with its own version when it
        // opens the file.
        db.version = 1
    }
}
