/*
 * Backs a RecyclerView of twelve month names for a month picker and tracks which month is
 * selected. selectedMonth is 1-based while adapter positions are 0-based, so each comparison adds
 * one. A tap updates the selection, redraws every row and reports the new month to the callback.
 */
package app.periodically.events2

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.periodically.R
import app.periodically.util.AppUtils

/**
 * adapter for recyclerview, month picker dialog, single column spanning picker
 */
class MonthYearPickerAdapter(activityContext: FragmentActivity, private var selectedMonth: Int, colorPrimary: Int, private val callback: OnMonthPickedListener) : RecyclerView.Adapter<MonthYearPickerAdapter.MonthViewHolder>() {
    private val monthNames: Array<String>
    private var highlight: Drawable?
    override fun getItemCount(): Int {
        return 12
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.month_year_picker_item, parent, false)
        val holder = MonthViewHolder(view)
        holder.itemView.setOnClickListener { v ->
            selectedMonth = holder.adapterPosition + 1
            notifyDataSetChanged()
            callback.onMonthPicked(selectedMonth)
        }
        return holder
    }

    override fun onBindViewHolder(holder: MonthViewHolder, position: Int) {
        val textView = holder.itemView as TextView
        textView.text = monthNames[position]
        if (position + 1 == selectedMonth) {
            holder.itemView.foreground = highlight
        } else {
            // The foreground is cleared explicitly because holders are recycled and could still
            // carry a previous row's highlight.
            holder.itemView.foreground = null
        }
    }

    interface OnMonthPickedListener {
        fun onMonthPicked(month: Int)
    }

    class MonthViewHolder(view: View) : RecyclerView.ViewHolder(view)

    init {
        highlight = AppUtils.getTintedDrawable(activityContext,
                R.drawable.card_outlined, colorPrimary)
        /**
         * monthNames is read by position, so it needs at least twelve entries.
         */
        monthNames = AppUtils.getMonthNames(activityContext)
    }
}
