/*
 * Supplies the rows of a home-screen collection widget that lists non-archived events from the
 * app's content provider. onDataSetChanged reloads everything under the widget host's binder call,
 * in this order: it swaps in a localized context, then reads the locale and preferences, then
 * reopens the cursor. getCount and getViewAt then read from that cursor. getViewAt moves the
 * cursor to a row and copies it into the single shared eventData object. It then builds a
 * RemoteViews whose background, text variants, icon and click fill-ins all come from that row's
 * color index and from the days since its last occurrence.
 */
package app.periodically.widget2

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Binder
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.preference.PreferenceManager

import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.events2.EventHistoryUtils
import app.periodically.events2.EventItem
import app.periodically.util.AppUtils

import java.util.Locale

class EventWidgetFactory(context: Context, intent: Intent?) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Replaced by a localized context on every refresh, and all later resource lookups and the
     * query go through the replacement.
     */
    private var context: Context = context
    /**
     * Null until the first onDataSetChanged or when the query returns null; getCount then reports
     * 0 and getViewAt returns null.
     */
    private var cursor: Cursor? = null
    /**
     * One mutable item reused for every row, so its fields always hold the row most recently read
     * by readEventFromCursor.
     */
    private var eventData = EventItem()
    /**
     * Comes from PREF_SORT_MODE, default 0, and is only used to build the query's sort order.
     */
    private var sortMode = 0
    private var lightMode = false
    /**
     * True only when PREF_WIDGET_STYLE equals 1; any other stored value gives the normal layout
     * and long texts.
     */
    private var compactStyle = false
    /**
     * Set in loadLocale before the cursor is opened, so it is initialised whenever getViewAt gets
     * far enough to build a row.
     */
    private lateinit var locale: Locale

    /**
     * Nothing is loaded here; the cursor, locale and preferences are only set in onDataSetChanged.
     */
    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        // The query runs inside a binder call from the widget host, so the caller identity is
        // cleared to let the provider see this app's own identity; finally restores it even if a
        // step throws.
        val identityToken = Binder.clearCallingIdentity()

        try {
            // The localized context is set first so the locale, preferences and query all use it,
            // and preferences come before the cursor because sortMode feeds the sort order.
            refreshContext()
            loadLocale()
            loadPreferences()
            loadCursor()
        } finally {
            Binder.restoreCallingIdentity(identityToken)
        }
    }

    private fun loadCursor() {
        // Closes the previous cursor before it is replaced, so each refresh holds at most one open
        // cursor.
        cursor?.close()

        // readEventFromCursor reads columns 0 to 4 by position, so this order must be kept. The
        // two computed columns insert dashes into the eight-character stored dates, e.g.
        // "12345678" becomes "1234-56-78", and they are not read in this class.
        val projection = arrayOf(
            "_id",
            "events_name",
            "events_color_index",
            "events_last_date",
            "events_prediction_date",
            "substr(events_last_date,1,4)||'-'||substr(events_last_date,5,2)||'-'||substr(events_last_date,7,2) AS last_date_iso",
            "substr(events_prediction_date,1,4)||'-'||substr(events_prediction_date,5,2)||'-'||substr(events_prediction_date,7,2) AS prediction_date_iso"
        )

        val uri = MyContentProvider.eventsUri
        val sortOrder = EventHistoryUtils.buildSortOrder(context, sortMode)
        val selection = "events_archived = 0" // Only active events

        // If the query returns null, cursor stays null and the widget shows no rows.
        cursor = context.contentResolver.query(uri, projection, selection, null, sortOrder)
    }

    private fun loadLocale() {
        locale = AppUtils.getPrimaryLocale(context)
    }

    private fun loadPreferences() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        compactStyle = preferences.getInt("PREF_WIDGET_STYLE", 0) == 1
        sortMode = preferences.getInt("PREF_SORT_MODE", 0)
    }

    override fun getViewAt(position: Int): RemoteViews? {
        // A local copy lets the null check smart-cast, and later reads use this snapshot.
        val cursor = cursor
        cursor ?: return null

        // moveToPosition is false for a position outside 0 until count, and that case returns
        // null.
        if (cursor.moveToPosition(position)) {
            // Light mode is read for each item, not once per refresh.
            lightMode = AppUtils.isLightMode(context)
            // Must run before buildRemoteViews, because every builder step reads eventData rather
            // than the cursor.
            readEventFromCursor()
            return buildRemoteViews()
        }

        return null
    }

    private fun buildRemoteViews(): RemoteViews {
        // The two layouts match the two view types reported by getViewTypeCount.
        val layout = if (compactStyle) R.layout.widget_item_compact else R.layout.widget_item_normal
        val remoteViews = RemoteViews(context.packageName, layout)

        setBackgroundImage(remoteViews)
        setNameText(remoteViews)

        // A value of -1 and a value of 0 get special text and icons below; any other value is
        // shown as a count.
        val daysAgo = AppUtils.daysSinceLastOccurrence(eventData)
        setDaysAgoText(remoteViews, daysAgo)
        setIconImage(remoteViews, daysAgo)

        setItemClickIntent(remoteViews)
        setIconClickIntent(remoteViews)

        return remoteViews
    }

    private fun setBackgroundImage(remoteViews: RemoteViews) {
        // Colour indices 0 to 14 each pick one card drawable; any other index sets no background
        // image, so the layout's own stays.
        when (eventData.colorIndex) {
            0 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_00)
            1 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_01)
            2 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_02)
            3 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_03)
            4 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_04)
            5 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_05)
            6 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_06)
            7 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_07)
            8 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_08)
            9 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_09)
            10 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_10)
            11 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_11)
            12 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_12)
            13 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_13)
            14 -> remoteViews.setImageViewResource(R.id.widget_item_background, R.drawable.card_drawable_14)
        }
    }
    
    private fun setDaysAgoText(remoteViews: RemoteViews, daysAgo: Int) {
        // Examples: -1 gives "" in compact style or no_occurrences otherwise. 0 gives "0" or
        // done_today. 5 gives "5" or the days_ago plural for quantity 5.
        val daysAgoText =
            when (daysAgo) {
                -1 -> {
                    if (compactStyle) ""
                    else context.getString(R.string.no_occurrences)
                }
                0 -> {
                    if (compactStyle) "0"
                    else context.getString(R.string.done_today)
                }
                else -> {
                    if (compactStyle) "$daysAgo"
                    else context.resources.getQuantityString(R.plurals.days_ago_plurals, daysAgo, daysAgo)
                }
            }

        // The layout holds fifteen copies of this text, one per colour index, and all get the same
        // uppercased text. The visibility calls below then show only the copy matching colorIndex,
        // e.g. index 3 shows _03 and hides the other fourteen.
        remoteViews.setTextViewText(R.id.widget_item_days_ago_00, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_01, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_02, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_03, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_04, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_05, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_06, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_07, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_08, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_09, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_10, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_11, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_12, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_13, daysAgoText.uppercase(locale))
        remoteViews.setTextViewText(R.id.widget_item_days_ago_14, daysAgoText.uppercase(locale))

        remoteViews.setViewVisibility(R.id.widget_item_days_ago_00, visibilityFor(0))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_01, visibilityFor(1))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_02, visibilityFor(2))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_03, visibilityFor(3))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_04, visibilityFor(4))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_05, visibilityFor(5))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_06, visibilityFor(6))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_07, visibilityFor(7))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_08, visibilityFor(8))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_09, visibilityFor(9))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_10, visibilityFor(10))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_11, visibilityFor(11))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_12, visibilityFor(12))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_13, visibilityFor(13))
        remoteViews.setViewVisibility(R.id.widget_item_days_ago_14, visibilityFor(14))
    }

    private fun setIconImage(remoteViews: RemoteViews, daysAgo: Int) {
        // Reset icon color
        remoteViews.setInt(R.id.widget_item_icon, "setColorFilter", Color.WHITE)

        // Branches are checked in order: done today beats any prediction, an empty prediction date
        // gives the reset icon, a past prediction gives the warning icon, and a future one gives
        // the reset icon. predictionDate must be non-null here, or the !! throws.
        when {
            daysAgo == 0 -> {
                remoteViews.setImageViewResource(R.id.widget_item_icon, R.drawable.action_checkmark)
            }
            eventData.predictionDate!!.isEmpty() -> {
                remoteViews.setImageViewResource(R.id.widget_item_icon, R.drawable.action_reset)
            }
            AppUtils.isDateInPast(eventData.predictionDate!!) -> {
                remoteViews.setImageViewResource(R.id.widget_item_icon, R.drawable.action_warning)
            }
            else -> {
                remoteViews.setImageViewResource(R.id.widget_item_icon, R.drawable.action_reset)
            }
        }
    }

    private fun setItemClickIntent(remoteViews: RemoteViews) {
        // Fill-in intents are merged into the pending intent template set on the collection view.
        // ITEM_CLICK here and ICON_CLICK below tell the receiver which part of the row was tapped.
        val extras = Intent()
        extras.putExtra("ITEM_CLICK", true)
        extras.putExtra("EVENT_ID", eventData.id)
        extras.putExtra("EVENT_NAME", eventData.name)
        extras.putExtra("EVENT_COLOR_INDEX", eventData.colorIndex)

        // Attached to the background image, which covers the row.
        remoteViews.setOnClickFillInIntent(R.id.widget_item_background, extras)
    }

    private fun setIconClickIntent(remoteViews: RemoteViews) {
        val extras = Intent()
        extras.putExtra("ICON_CLICK", true)
        // Only the id is sent for icon taps, unlike item taps, which also carry name and colour.
        extras.putExtra("EVENT_ID", eventData.id)

        remoteViews.setOnClickFillInIntent(R.id.widget_item_icon, extras)
    }

    private fun setNameText(remoteViews: RemoteViews) {
        // Fifteen name copies, one per colour index, handled the same way as the days-ago text:
        // all get the name, and only the one matching colorIndex is visible.
        remoteViews.setTextViewText(R.id.widget_item_name_00, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_01, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_02, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_03, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_04, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_05, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_06, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_07, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_08, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_09, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_10, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_11, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_12, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_13, eventData.name)
        remoteViews.setTextViewText(R.id.widget_item_name_14, eventData.name)

        remoteViews.setViewVisibility(R.id.widget_item_name_00, visibilityFor(0))
        remoteViews.setViewVisibility(R.id.widget_item_name_01, visibilityFor(1))
        remoteViews.setViewVisibility(R.id.widget_item_name_02, visibilityFor(2))
        remoteViews.setViewVisibility(R.id.widget_item_name_03, visibilityFor(3))
        remoteViews.setViewVisibility(R.id.widget_item_name_04, visibilityFor(4))
        remoteViews.setViewVisibility(R.id.widget_item_name_05, visibilityFor(5))
        remoteViews.setViewVisibility(R.id.widget_item_name_06, visibilityFor(6))
        remoteViews.setViewVisibility(R.id.widget_item_name_07, visibilityFor(7))
        remoteViews.setViewVisibility(R.id.widget_item_name_08, visibilityFor(8))
        remoteViews.setViewVisibility(R.id.widget_item_name_09, visibilityFor(9))
        remoteViews.setViewVisibility(R.id.widget_item_name_10, visibilityFor(10))
        remoteViews.setViewVisibility(R.id.widget_item_name_11, visibilityFor(11))
        remoteViews.setViewVisibility(R.id.widget_item_name_12, visibilityFor(12))
        remoteViews.setViewVisibility(R.id.widget_item_name_13, visibilityFor(13))
        remoteViews.setViewVisibility(R.id.widget_item_name_14, visibilityFor(14))
    }

    private fun refreshContext() {
        // Wraps whatever context is current, so each refresh builds on the context from the
        // previous one.
        context = AppUtils.createLocalizedContext(context)
    }

    private fun readEventFromCursor() {
        // Only called from getViewAt after moveToPosition succeeded, so the cursor is non-null and
        // on a valid row. A null name or date column is stored as null in eventData.
        cursor!!
            .apply {
                eventData.id = getInt(0)
                eventData.name = getString(1)
                eventData.colorIndex = getInt(2)
                eventData.lastDate = getString(3)
                eventData.predictionDate = getString(4)
            }
    }

    // Only the view variant matching the event's color index is shown
    private fun visibilityFor(group: Int) =
        if (group == eventData.colorIndex) View.VISIBLE else View.GONE

    /**
     * Closes the last cursor opened by loadCursor; nothing else is held.
     */
    override fun onDestroy() {
        cursor?.close()
    }

    /**
     * Returning null leaves the loading placeholder to the widget host.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getCount(): Int {
        return cursor?.count ?: 0
    }

    override fun getViewTypeCount(): Int {
        // Two types, one for each of the normal and compact row layouts.
        return 2
    }

    override fun getItemId(position: Int): Long {
        // The id is the row position, not the event's _id, so a given id refers to whichever event
        // currently sorts into that position.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
