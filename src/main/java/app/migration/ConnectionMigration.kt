package app.migration

import app.periodically.database2.b_2
import b2.c_2
import v1.a_2

interface ConnectionMigration {
    fun migrateDatabase(db: c_2)

    /** Forwards to [migrateDatabase] when the connection wraps a database. */
    fun migrateConnection(connection: b_2) {
        // Other connection types are silently ignored: no migration runs and nothing throws.
        if (connection is a_2)
            migrateDatabase(connection.c())
    }
}
