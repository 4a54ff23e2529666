/*
 * Shows the rows of an event cursor as RecyclerView cards, in a compact or normal layout chosen
 * from a shared preference that is read on each swapCursor. onCreateViewHolder inflates the layout
 * for the current view type and gives each holder one reusable EventData plus its touch and click
 * listeners. onBindViewHolder copies the cursor row into that EventData, then sets card colour,
 * name, days text and icon from it. Tapping a row stores the raw lift position in the adapter and
 * passes the holder's event and that position to the callback. Tapping the icon records an
 * occurrence and shows the "today" text at once with a fade.
 */
package app.periodically.events2

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.periodically.R
import app.periodically.util.AppUtils
import com.google.android.material.card.MaterialCardView
import androidx.core.content.ContextCompat

class EventListAdapter2 : RecyclerView.Adapter<EventListAdapter2.EventViewHolder> {
    private val context: Context
    private val callback: ItemClickedCallback
    private lateinit var prefs: SharedPreferences
    private var cursor: Cursor?
    private var compactStyle = false
    private var lightTheme = false
    /**
     * Raw screen coordinates of the last ACTION_UP on any row, shared by all holders;
     * notifyItemClicked reads them right after recordTouchPosition writes them.
     */
    private var touchX = 0
    private var touchY = 0
    private lateinit var fadeAnimation: Animation
    private lateinit var lightColors: IntArray
    private lateinit var darkColors: IntArray

    constructor(
        context: Context,
        cursor: Cursor?,
        callback: ItemClickedCallback
    ) {
        // getItemId returns cursor column 0, so RecyclerView can match rows by event id across
        // swapCursor.
        setHasStableIds(true)
        this.context = context
        this.cursor = cursor
        this.callback = callback
        loadResources(context)
    }

    private fun loadResources(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.generic_alpha_short)
        // lightTheme is only set here, so rows keep the theme detected when the adapter was built.
        lightTheme = AppUtils.isLightMode(context)
        // Both arrays are indexed by a row's colour index, so that column must stay within their
        // bounds.
        lightColors = context.resources.getIntArray(R.array.colors_theme_light)
        darkColors = context.resources.getIntArray(R.array.colors_theme_dark)
    }

    /**
     * Expects the cursor columns in this order: 0 id, 1 name, 2 colour index, 3 lastDate, 4
     * predictionDate. The holder's single EventData is overwritten here rather than replaced.
     */
    fun bindEvent(holder: EventViewHolder, position: Int) {
        // cursor must be non-null here; getItemCount returns 0 for a null cursor, so no bind is
        // asked for then.
        cursor!!.moveToPosition(position)
        val e = holder.event
        e!!.id = cursor!!.getInt(0)
        e.name = cursor!!.getString(1)
        e.colorIndex = cursor!!.getInt(2)
        e.lastDate = cursor!!.getString(3)
        e.predictionDate = cursor!!.getString(4)
        bindCardColor(holder)
        bindName(holder)
        // Computed once so the text and the icon agree; bindDaysText treats -1 as no occurrences
        // and 0 as today.
        val daysSince = AppUtils.daysSinceLastOccurrence(holder.event!!)
        bindDaysText(holder, daysSince)
        bindIcon(holder, daysSince)
    }

    private fun bindCardColor(holder: EventViewHolder) {
        // Light theme colours the card from the palette and draws text in white; dark theme uses
        // one fixed card colour and colours the text from the palette instead.
        if (lightTheme) {
            holder.card.setCardBackgroundColor(lightColors[holder.event!!.colorIndex])
        } else {
            holder.card.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.card_color_dark_theme
                )
            )
        }
    }

    private fun bindName(holder: EventViewHolder) {
        holder.nameView.text = holder.event!!.name
        if (lightTheme) {
            holder.nameView.setTextColor(Color.WHITE)
        } else {
            holder.nameView.setTextColor(darkColors[holder.event!!.colorIndex])
        }
    }

    private fun bindDaysText(holder: EventViewHolder, daysSince: Int) {
        // Example: daysSince 3 gives "3" in compact style and the days_ago plural for quantity 3
        // otherwise; -1 in compact style gives an empty string.
        val text = when (daysSince) {
            -1 -> if (compactStyle) "" else context.getString(R.string.no_occurrences)
            0 -> if (compactStyle) "0" else context.getString(R.string.done_today)
            else -> if (compactStyle) {
                daysSince.toString()
            } else {
                context.resources.getQuantityString(
                    R.plurals.days_ago_plurals,
                    daysSince,
                    daysSince
                )
            }
        }
        // Every form is uppercased with the primary locale, which onActionClicked repeats, so both
        // paths show the same casing.
        holder.dateView.text = text.uppercase(AppUtils.getPrimaryLocale(context))
        if (lightTheme) {
            holder.dateView.setTextColor(Color.WHITE)
        } else {
            holder.dateView.setTextColor(darkColors[holder.event!!.colorIndex])
        }
    }

    /**
     * Order matters: today wins over everything, then an empty predictionDate, then a past one.
     * predictionDate must be non-null at this point.
     */
    private fun bindIcon(holder: EventViewHolder, daysSince: Int) {
        // The white filter is set before any branch, so every icon keeps the same tint whichever
        // drawable is picked.
        holder.icon.setColorFilter(Color.WHITE)
        if (daysSince == 0) {
            holder.icon.setImageResource(R.drawable.action_checkmark)
        } else if (holder.event!!.predictionDate!!.isEmpty()) {
            holder.icon.setImageResource(R.drawable.action_reset)
        } else if (AppUtils.isDateInPast(holder.event!!.predictionDate!!)) {
            holder.icon.setImageResource(R.drawable.action_warning)
        } else {
            holder.icon.setImageResource(R.drawable.action_reset)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var view: View
        val viewHolder: EventViewHolder
        // The view type names the style, so a holder keeps the layout of the style it was made for.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.event_list_item_compact, parent, false)
            viewHolder = EventViewHolder(view)
        } else {
            view = inflater.inflate(R.layout.event_list_item_normal, parent, false)
            viewHolder = EventViewHolder(view)
        }
        // One EventData per holder, overwritten by each bindEvent; the click callback gets this
        // same object, so its contents change when the holder is rebound.
        viewHolder.event = EventData()
        setTouchListeners(viewHolder)
        setClickListener(viewHolder)
        return viewHolder
    }

    private fun setTouchListeners(holder: EventViewHolder) {
        // On ACTION_UP the touch listener stores the position before it calls performClick, so the
        // click listener below already sees the new coordinates.
        holder.itemView.setOnTouchListener { view, event ->
            recordTouchPosition(
                this, view, event
            )
        }
        holder.itemView.setOnClickListener { view ->
            notifyItemClicked(
                this,
                holder,
                view
            )
        }
    }

    private fun setClickListener(holder: EventViewHolder) {
        // The icon has its own listener, so a tap on it records an occurrence instead of opening
        // the item.
        holder.icon.setOnClickListener { v: View ->
            onActionClicked(
                this,
                holder,
                v
            )
        }
    }

    fun swapCursor(newCursor: Cursor?) {
        // Passing the current cursor again does nothing; the checks below would otherwise close
        // the cursor that is about to be used.
        if (newCursor === cursor) return
        if (cursor != null) {
            // The adapter closes each cursor it replaces, so callers must not use a cursor after
            // swapping it out.
            cursor!!.close()
        }
        cursor = newCursor
        // The only place compactStyle is read, so a preference change shows once the next cursor
        // arrives; notifyDataSetChanged then rebinds under the new view type.
        compactStyle = prefs.getInt("PREF_LIST_STYLE", 0) == 1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (cursor == null) 0 else cursor!!.count
    }

    override fun getItemId(position: Int): Long {
        if (cursor == null) return RecyclerView.NO_ID
        // This moves the shared cursor position, but bindEvent moves it again before reading, so
        // call order between the two does not matter.
        cursor!!.moveToPosition(position)
        return cursor!!.getInt(0).toLong()
    }

    // A style change after swapCursor gives new holders instead of rebinding the old layout.
    override fun getItemViewType(position: Int): Int = if (compactStyle) 1 else 0

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        bindEvent(holder, position)
    }

    interface ItemClickedCallback {
        fun onItemClicked(event: EventData?, x: Int, y: Int)
    }

    class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: MaterialCardView = itemView.findViewById(R.id.event_item_card)
        val nameView: TextView = itemView.findViewById(R.id.event_item_name)
        val dateView: TextView = itemView.findViewById(R.id.event_item_date)
        val icon: ImageView = itemView.findViewById(R.id.event_item_icon)
        var event: EventData? = null

    }

    companion object {
        // Remembers where the finger was lifted so the callback can anchor to it.
        private fun recordTouchPosition(
            adapter: EventListAdapter2,
            v: View,
            event: MotionEvent
        ): Boolean {
            // Returning true on ACTION_UP keeps the view's own click handling from firing a second
            // click after performClick; other actions return false and get default handling.
            if (event.action == MotionEvent.ACTION_UP) {
                adapter.touchX = event.rawX.toInt()
                adapter.touchY = event.rawY.toInt()
                v.performClick()
                return true
            }
            return false
        }

        private fun notifyItemClicked(adapter: EventListAdapter2, holder: EventViewHolder, v: View) {
            adapter.callback.onItemClicked(holder.event, adapter.touchX, adapter.touchY)
        }

        private fun onActionClicked(adapter: EventListAdapter2, holder: EventViewHolder, v: View) {
            val ctx = adapter.context
            val event = holder.event
            // Mode 1 with the bound event's id; holder.event is never null here, because
            // onCreateViewHolder sets it.
            EventHistoryUtils.recordForMode(ctx, 1, event!!.id)
            // Same text as bindDaysText's 0 case; it stays until the row is next bound from the
            // cursor.
            val text = if (adapter.compactStyle) "0" else ctx.getString(R.string.done_today)
            val upperText = text.uppercase(AppUtils.getPrimaryLocale(ctx))
            val dateView = holder.dateView
            dateView.text = upperText
            dateView.startAnimation(adapter.fadeAnimation)
        }
    }
}
