/*
 * A plain mutable record: every field starts at 0 or null, so a reader must set each column it
 * loads.
 */
package app.periodically.events2

/**
 * One row of the events table: reminder days are -1 (none) or a count, times are HHmm text and
 * dates yyyyMMdd text ("" when there is none).
 */
class EventItem {
    var id: Int = 0
    var name: String? = null
    var colorIndex: Int = 0
    var lastDate: String? = null
    var predictionDate: String? = null
    var predictionReminderDays: Int = 0
    var predictionReminderTime: String? = null
    var latenessReminderDays: Int = 0
    var latenessReminderTime: String? = null
    var intervalReminderDays: Int = 0
    var intervalReminderTime: String? = null
}

/**
 * Another name for EventItem, not a separate type.
 */
typealias EventData = EventItem
