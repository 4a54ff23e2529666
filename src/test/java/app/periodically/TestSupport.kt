package app.periodically

import app.periodically.database.EventsDatabaseHelper

/** Robolectric keeps statics from test to test: each test begins on a new database. */
fun resetDatabase() {
    val field = EventsDatabaseHelper::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as EventsDatabaseHelper?)?.close()
    field.set(null, null)
}
