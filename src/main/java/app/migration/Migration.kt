/*
 * Base class for a migration from startVersion to endVersion, with one hook that takes a
 * connection and one that takes a database. Subclasses must override at least the hook that their
 * callers use.
 */
package app.migration

import app.periodically.database2.b_2
import b2.c_2
import t8.n_2
import v1.a_2

abstract class Migration(
    @JvmField val startVersion: Int,
    @JvmField val endVersion: Int
) {
    /**
     * An a_2 connection is unwrapped through c() and passed to migrateDatabase; any other
     * connection type throws n_2 unless this method is overridden.
     */
    open fun migrateConnection(connection: b_2) {
        if (connection is a_2) migrateDatabase(connection.c())
        else throw n_2(
            "Migration functionality with a provided " +
                "SQLiteDriver requires overriding the migrate(SQLiteConnection) function."
        )
    }

    /**
     * With no override this always throws, so reaching it through migrateConnection fails as well.
     */
    open fun migrateDatabase(db: c_2) {
        throw n_2(
            "Migration functionality with a SupportSQLiteDatabase (without a " +
                "provided SQLiteDriver) requires overriding the migrate(SupportSQLiteDatabase) function."
        )
    }
}
