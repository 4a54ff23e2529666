/*
 * Shows one page of notes from a cursor in a RecyclerView, where a row beyond the page size only
 * marks that more notes exist. swapCursor takes ownership of each new cursor, closing the old one,
 * and recomputes whether another page exists. getItemCount hides the extra row, and the last
 * visible item shows a button that hands the extra row's date to the listener. Binding, item ids
 * and click handling all reposition the one shared cursor before reading it. Editing first checks
 * BillingManager.isPremium and shows PremiumDialogFragment instead of the editor sheet when it is
 * false.
 */
package app.periodically.events2

import android.database.Cursor
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingManager
import app.billing.PremiumDialogFragment
import app.periodically.R
import app.periodically.util.DateFormats
import app.periodically.util.AppUtils.getPrimaryLocale
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Cursor columns: 0 feeds getItemId, 1 is the id for the editor, 2 a compact date (also the
 * next-page callback's start), 3 the text.
 */
class NoteListAdapter(
    private val activityContext: FragmentActivity,
    private val pageSize: Int,
    private val loadNextPageListener: LoadNextPageListener
) : RecyclerView.Adapter<NoteListAdapter.NoteViewHolder>() {
    interface LoadNextPageListener {
        fun onLoadNextPage(date: String)
    }

    class NoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.note_list_item_text)
        val dateView: TextView = view.findViewById(R.id.note_list_item_date)
        val moreButton: View = view.findViewById(R.id.note_list_item_more)
        val editButton: View = view.findViewById(R.id.note_list_item_edit)
    }

    /**
     * Built once in init from the primary locale, so it is set before any row is bound.
     */
    private lateinit var formatterDisplay: DateTimeFormatter
    private var cursor: Cursor? = null
    private var hasMoreItems = false

    private fun openNoteEditor(holder: NoteViewHolder) {
        if (!BillingManager.isPremium(activityContext)) {
            PremiumDialogFragment.newInstance(
                R.drawable.arcade_note,
                R.string.notes_description
            ).show(
                activityContext.supportFragmentManager,
                "PremiumFeatureDialog"
            )
            return
        }
        // The position is read at click time because listeners are attached once per holder, and
        // the holder may since have been bound to another row.
        val position = holder.bindingAdapterPosition
        cursor!!.moveToPosition(position)
        val eventId = cursor!!.getInt(1)
        val date = cursor!!.getString(2)
        val displayDate = formatDisplayDate(date!!)
        NoteEditSheet.newInstance(eventId, date, displayDate, false).show(
            activityContext.supportFragmentManager,
            null
        )
    }

    private fun formatDisplayDate(date: String): String {
        val localDate = LocalDate.parse(
            date,
            DateFormats.compactDate
        )
        return localDate.format(formatterDisplay)
    }

    private fun initFormatter() {
        // getBestDateTimePattern turns the month-day-year skeleton into that locale's own order
        // and separators.
        formatterDisplay = DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(
                getPrimaryLocale(activityContext), "MMM d, yyyy"
            ),
            getPrimaryLocale(activityContext)
        )
    }

    private fun bindDate(holder: NoteViewHolder, date: String) {
        val localDate = LocalDate.parse(
            date,
            DateFormats.compactDate
        )
        holder.dateView.text = localDate.format(formatterDisplay)
    }

    private fun bindClickListeners(holder: NoteViewHolder) {
        holder.moreButton.setOnClickListener { _ ->
            if (cursor == null) {
                return@setOnClickListener
            }
            // The button is visible only when a row beyond the page exists, so the last row is
            // that hidden extra row. Its date (column 2) is what the listener receives.
            cursor!!.moveToLast()
            val date = cursor!!.getString(2)
            loadNextPageListener.onLoadNextPage(date)
        }
        holder.editButton.setOnClickListener { _ ->
            openNoteEditor(holder)
        }
    }

    private fun updateMoreVisibility(holder: NoteViewHolder) {
        // With pageSize 20 and a 21-row cursor, only the item at position 19 gets the button.
        // Every other row hides it with GONE, which also clears the state a recycled holder
        // carried.
        if (holder.bindingAdapterPosition == pageSize - 1 && hasMoreItems) {
            holder.moreButton.visibility = View.VISIBLE
        } else {
            holder.moreButton.visibility = View.GONE
        }
    }

    private fun bindText(holder: NoteViewHolder, text: String) {
        holder.textView.text = text
    }

    fun bindItem(holder: NoteViewHolder, position: Int) {
        cursor!!.moveToPosition(position)
        val date = cursor!!.getString(2)
        val text = cursor!!.getString(3)
        bindDate(holder, date!!)
        bindText(holder, text!!)
        updateMoreVisibility(holder)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): NoteViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.note_list_item, parent, false
        )
        val holder = NoteViewHolder(itemView)
        // Listeners are set here rather than in onBindViewHolder so each holder gets them only
        // once.
        bindClickListeners(holder)
        return holder
    }

    fun swapCursor(newCursor: Cursor?) {
        // Passing the current cursor again must not close it while it is still in use.
        if (newCursor === cursor) return
        cursor?.close()
        cursor = newCursor
        // Compared against pageSize, so a cursor of exactly pageSize rows shows no button.
        hasMoreItems = cursor != null && cursor!!.count > pageSize
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        if (cursor == null) return 0
        val count = cursor!!.count
        // A row beyond the page size only signals that another page exists
        return if (count > pageSize) count - 1 else count
    }

    override fun getItemId(position: Int): Long {
        if (cursor == null) return RecyclerView.NO_ID
        cursor!!.moveToPosition(position)
        // Column 0 gives the stable id that setHasStableIds in init relies on.
        return cursor!!.getInt(0).toLong()
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        bindItem(holder, position)
    }

    init {
        initFormatter()
        // Done in the constructor, before the adapter can be attached and observed.
        setHasStableIds(true)
    }
}
