/*
 * Adapts a cursor of events into RecyclerView cards whose layout, colors and texts depend on a
 * list-style preference and on the light or dark theme. The owner hands in data through
 * swapCursor, which closes the previous cursor, rereads the style and refreshes the list.
 * onBindViewHolder then copies one row into the holder's reusable EventItem before the bind
 * helpers read it. Each holder gets its listeners once, when it is created, and they read
 * holder.event when fired, so a click sees the currently bound row together with the last recorded
 * touch point.
 */
package app.periodically.events2

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.content.SharedPreferences
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.periodically.R
import app.periodically.util.AppUtils
import com.google.android.material.card.MaterialCardView
import androidx.core.content.ContextCompat

/**
 * Reads cursor columns 0 to 4 by position: id, name, color index, last date and prediction date.
 */
class EventListAdapter(
    private val context: Context,
    private var cursor: Cursor?,
    private val itemClickedCallback: OnEventClickListener
) : RecyclerView.Adapter<EventListAdapter.EventViewHolder>() {

    /**
     * One animation instance, loaded once, is restarted on whichever date view belongs to the
     * tapped icon.
     */
    private lateinit var animationAlphaShort: Animation

    // Colors
    private var isLightTheme = false
    /**
     * Both palettes are indexed directly by the row's color index, so that value must lie within
     * each array's range or binding throws.
     */
    private lateinit var lightColors: IntArray
    private lateinit var darkColors: IntArray

    // Settings
    private var isCompactStyle = false
    /**
     * Only PREF_LIST_STYLE is read from here, each time swapCursor runs, so a style change shows
     * up only after the next swap.
     */
    private lateinit var sharedPrefs: SharedPreferences

    // Touch coordinates
    private var touchX = 0
    /**
     * Shared by all rows: onItemTouch sets these on release just before performClick, and
     * onItemClick then reads them.
     */
    private var touchY = 0

    /**
     * Theme and palettes are read once here, so a theme change takes effect only in a new adapter.
     * Stable ids must be enabled before the adapter is attached to a RecyclerView, which throws
     * otherwise.
     */
    init {
        loadThemeResources()
        setHasStableIds(true)
    }

    private fun loadThemeResources() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        animationAlphaShort = AnimationUtils.loadAnimation(context, R.anim.generic_alpha_short)

        isLightTheme = AppUtils.isLightMode(context)
        lightColors = context.resources.getIntArray(R.array.colors_theme_light)
        darkColors = context.resources.getIntArray(R.array.colors_theme_dark)
    }


    // Events
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        // View inflater
        val inflater = LayoutInflater.from(parent.context)

        // Inflate view
        val holder: EventViewHolder
        // isCompactStyle stays false until the first swapCursor call, so holders created before
        // then use the normal layout.
        if (isCompactStyle) {
            val listItemView = inflater.inflate(R.layout.event_list_item_compact, parent, false)
            holder = EventViewHolder(listItemView)
        } else {
            val listItemView = inflater.inflate(R.layout.event_list_item_normal, parent, false)
            holder = EventViewHolder(listItemView)
        }

        // Initialize our ViewHolder
        holder.event = EventItem()


        // We only need to bind listeners once, in this method after the view holder has been inflated
        bindItemListeners(holder)
        bindIconClick(holder)

        // Return
        return holder
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * A null cursor gives zero items, so RecyclerView never reaches bindItem and its non-null
     * cursor assertion.
     */
    override fun getItemCount(): Int = cursor?.count ?: 0

    override fun getItemId(position: Int): Long {
        // The elvis branch is taken only when the cursor is null. Column 0 is the row id, which
        // gives each row the stable id RecyclerView uses to match items across
        // notifyDataSetChanged.
        cursor?.moveToPosition(position) ?: return RecyclerView.NO_ID
        return cursor!!.getInt(0).toLong()
    }

    fun swapCursor(newCursor: Cursor?) {
        // Passing the current cursor again does nothing, so it is neither closed nor refreshed.
        // Otherwise the adapter owns the old cursor and closes it, and callers must not use it
        // afterwards.
        if (newCursor === cursor) return
        cursor?.close()
        cursor = newCursor
        // A stored value of 1 selects the compact layout and short numeric texts. Any other value,
        // including the default 0, selects the normal style.
        isCompactStyle = sharedPrefs.getInt("PREF_LIST_STYLE", 0) == 1
        notifyDataSetChanged()
    }

    private fun bindItem(holder: EventViewHolder, position: Int) {
        // The position comes from getItemCount, which is the cursor count. The same EventItem is
        // overwritten on each bind rather than replaced, because the listeners set in
        // onCreateViewHolder read it through the holder.
        cursor!!.moveToPosition(position)
        val event = holder.event!!
        event.id = cursor!!.getInt(0)
        event.name = cursor!!.getString(1)
        event.colorIndex = cursor!!.getInt(2)
        event.lastDate = cursor!!.getString(3)
        event.predictionDate = cursor!!.getString(4)

        // Every helper below reads holder.event, so the row must be copied in first. The day count
        // is computed once and shared by the text and the icon.
        bindCardColor(holder)
        bindName(holder)

        val days = AppUtils.daysSinceLastOccurrence(event)
        bindDaysText(holder, days)
        bindIcon(holder, days)
    }


    private fun bindItemListeners(holder: EventViewHolder) {
        holder.itemView.setOnTouchListener { view: View, event: MotionEvent ->
            onItemTouch(view, event)
        }
        holder.itemView.setOnClickListener { view -> onItemClick(holder, view) }
    }


    private fun bindIcon(holder: EventViewHolder, days: Int) {
        // Every icon is tinted white, whatever the theme.
        holder.iconView.setColorFilter(Color.WHITE)

        // Branches are checked in order, so zero days shows the checkmark even when the prediction
        // date is past. Example: 4 days with a past prediction date shows the warning, and 4 days
        // with a date that is not in the past shows reset.
        when {
            days == 0 -> {
                holder.iconView.setImageResource(R.drawable.action_checkmark)
            }

            // predictionDate must be non-null here. An empty predictionDate shows the reset icon.
            holder.event!!.predictionDate!!.isEmpty() -> {
                holder.iconView.setImageResource(R.drawable.action_reset)
            }

            AppUtils.isDateInPast(holder.event!!.predictionDate!!) -> {
                holder.iconView.setImageResource(R.drawable.action_warning)
            }

            else -> {
                holder.iconView.setImageResource(R.drawable.action_reset)
            }
        }
    }

    private fun bindIconClick(holder: EventViewHolder) {
        holder.iconView.setOnClickListener { view -> handleIconClick(holder, view) }
    }

    /**
     * The date text is set to what bindDaysText shows for zero days, "0" or the uppercased
     * done_today string, without rebinding the row from the cursor. The short alpha animation then
     * highlights it.
     */
    private fun handleIconClick(holder: EventViewHolder, view: View) {
        EventHistoryUtils.recordForMode(context, 1, holder.event!!.id)
        val dateStr = if (isCompactStyle) "0" else context.getString(R.string.done_today)
        holder.dateView.text = dateStr.uppercase(AppUtils.getPrimaryLocale(context))
        holder.dateView.startAnimation(animationAlphaShort)
    }

    private fun bindName(holder: EventViewHolder) {
        holder.nameView.text = holder.event!!.name

        // In light theme the name is white on the colored card. In dark theme it takes the item
        // color from the dark palette.
        if (isLightTheme) {
            holder.nameView.setTextColor(Color.WHITE)
        } else {
            holder.nameView.setTextColor(darkColors[holder.event!!.colorIndex])
        }
    }

    private fun onItemTouch(v: View, event: MotionEvent): Boolean {
        // Coordinates are stored before performClick so that onItemClick passes this release
        // point. Returning true on ACTION_UP keeps the view's own touch handling from seeing the
        // release, so the click fires once, through performClick. Other actions return false and
        // go on to the view.
        if (event.action == MotionEvent.ACTION_UP) {
            touchX = event.rawX.toInt()
            touchY = event.rawY.toInt()
            v.performClick()
            return true
        }

        return false
    }

    private fun onItemClick(holder: EventViewHolder, view: View) {
        // holder.event is the reused instance, so the callback receives the object that holds the
        // currently bound row.
        itemClickedCallback.onItemClicked(holder.event, touchX, touchY)
    }

    private fun bindDaysText(holder: EventViewHolder, days: Int) {
        // Example: 5 days gives "5" in compact style and the days_ago_plurals text for quantity 5
        // otherwise. A value of -1 gives an empty compact text or the no_occurrences string.
        val text = when (days) {
            -1 -> if (isCompactStyle) "" else context.getString(R.string.no_occurrences)
            0 -> if (isCompactStyle) "0" else context.getString(R.string.done_today)
            else -> if (isCompactStyle) days.toString() else context.resources.getQuantityString(R.plurals.days_ago_plurals, days, days)
        }
        // Uppercasing uses the primary locale from AppUtils, so case rules follow that locale.
        holder.dateView.text = text.uppercase(AppUtils.getPrimaryLocale(context))

        // Theme
        if (isLightTheme) {
            holder.dateView.setTextColor(Color.WHITE)
        } else {
            holder.dateView.setTextColor(darkColors[holder.event!!.colorIndex])
        }
    }

    private fun bindCardColor(holder: EventViewHolder) {
        if (isLightTheme) {
            // In light theme the card takes the item color from the light palette. Otherwise it
            // uses a fixed card color, and the item color goes to the text.
            holder.cardView.setCardBackgroundColor(lightColors[holder.event!!.colorIndex])
        } else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_color_dark_theme))
        }
    }


    interface OnEventClickListener {
        fun onItemClicked(clickedEvent: EventItem?, touchX: Int, touchY: Int)
    }


    /**
     * Views are looked up once per holder, so both list layouts must contain all four ids. event
     * is assigned in onCreateViewHolder for every holder this adapter creates.
     */
    class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.event_item_card)
        val nameView: TextView = view.findViewById(R.id.event_item_name)
        val dateView: TextView = view.findViewById(R.id.event_item_date)
        val iconView: ImageView = view.findViewById(R.id.event_item_icon)
        var event: EventItem? = null
    }
}
