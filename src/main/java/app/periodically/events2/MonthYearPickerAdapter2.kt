/*
 * Shows a scrolling list of years from 1900 to 2100 as text items and outlines the one matching
 * selectedYear with a tinted card drawable. A tap on any item makes its year the selection,
 * redraws every row so the outline moves, and then reports the year to the YearSelectedListener.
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

class MonthYearPickerAdapter2(
        activityContext: FragmentActivity,
        private var selectedYear: Int,
        highlightColor: Int,
        private val listener: YearSelectedListener
) : RecyclerView.Adapter<MonthYearPickerAdapter2.YearViewHolder>() {
    interface YearSelectedListener {
        fun onYearSelected(year: Int)
    }

    private var selectedHighlight: Drawable? = AppUtils.getTintedDrawable(activityContext, R.drawable.card_outlined, highlightColor)
    /**
     * Position maps to year by adding 1900, so position 0 is 1900 and position 200 is 2100. The
     * foreground is cleared for every other year because a recycled item view may still carry the
     * outline from an earlier binding.
     */
    fun bindYear(holder: YearViewHolder, position: Int) {
        val actualYear = position + 1900
        (holder.itemView as TextView).text = actualYear.toString()
        if (actualYear == selectedYear) holder.itemView.foreground = selectedHighlight else holder.itemView.foreground = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): YearViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.month_year_picker_item, parent, false)
        val viewHolder = YearViewHolder(itemView)
        viewHolder.itemView.setOnClickListener { view: View? ->
            selectedYear = viewHolder.adapterPosition + 1900
            notifyDataSetChanged()
            listener.onYearSelected(selectedYear)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return 201
    }

    override fun onBindViewHolder(holder: YearViewHolder, position: Int) {
        bindYear(holder, position)
    }

    class YearViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
