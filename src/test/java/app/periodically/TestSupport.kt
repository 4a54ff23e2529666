package app.periodically

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import app.periodically.database.EventsDatabaseHelper
import app.periodically.database.MyContentProvider
import org.robolectric.Robolectric

/**
 * Robolectric keeps statics from test to test: each test begins on a new database, with a provider
 * that opens it, FileProvider forgets the folders of the test before, no snackbar of the test
 * before is still queued ahead of this test's, and the activities of earlier tests, which
 * Robolectric keeps alive, are not recreated by a night mode that this test sets.
 */
fun resetDatabase() {
    val field = EventsDatabaseHelper::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as EventsDatabaseHelper?)?.close()
    field.set(null, null)
    Robolectric.setupContentProvider(MyContentProvider::class.java, "app.periodically.provider")
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}
