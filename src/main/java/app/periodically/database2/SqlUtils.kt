/*
 * Runs one SQL statement by preparing it, stepping it once and closing it, and throws SQLException
 * built from an error code and optional message.
 */
package app.periodically.database2

import android.database.SQLException

fun SQLiteConnection.execSql(sql: String) {
    prepare(sql).use { stmt ->
        stmt.step()
    }
}

fun throwSqlError(code: Int, message: String?): Nothing {
    val sb =
        buildString {
            append("Error code: $code")

            if (message != null) {
                append(", message: $message")
            }
        }

    throw SQLException(sb)
}
