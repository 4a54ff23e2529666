/*
 * A plain mutable record with no behaviour; the ints start at 0 and the names at null until a
 * reader sets them.
 */
package app.periodically.correlations

/** One row of the correlations table with both event names: eventB follows eventA after days. */
class CorrelationEntry {
    var eventA: Int = 0
    var eventB: Int = 0
    var days: Int = 0
    var nameA: String? = null
    var nameB: String? = null
}
