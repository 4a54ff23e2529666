/*
 * Shows one list row per cursor row, with a formatted date, optional text, an edit button and, on
 * the last visible row, a more button. swapCursor takes ownership of a new cursor and refreshes
 * the list; binding, item ids and clicks all move that one shared cursor to their row before
 * reading. The more button hands the last row's date to LoadNextPageListener, and the edit button
 * opens a note sheet for premium users or a premium offer otherwise.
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
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Columns read: 0 stable id, 1 event id, 2 date in database format, 3 text or null.
 * When the cursor holds more than pageSize rows, its last row is left out of the list and only
 * turns on the more button. For example, pageSize 20 with 21 rows shows 20 items.
 */
class OccurrenceAdapter(
    private val activityContext: FragmentActivity,
    private val pageSize: Int,
    private val loadNextPageListener: LoadNextPageListener
) : RecyclerView.Adapter<OccurrenceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = view.findViewById(R.id.occurrence_list_item_date)
        val textView: TextView = view.findViewById(R.id.occurrence_list_item_text)
        val editButton: View = view.findViewById(R.id.occurrence_list_item_edit)
        val moreButton: View = view.findViewById(R.id.occurrence_list_item_more)
    }

    // Pre-formatted formatter that can be reused
    private lateinit var formatter: DateTimeFormatter

    /**
     * Owned by the adapter: swapCursor closes it when replaced. Null shows an empty list.
     */
    private var cursor: Cursor? = null

    private var hasLoadMore: Boolean = false

    interface LoadNextPageListener {
        fun onLoadNextPage(date: String)
    }

    init {
        initFormatter()

        // Ids come from column 0, letting RecyclerView match rows across notifyDataSetChanged.
        setHasStableIds(true)
    }

    private fun showEditDialog(holder: ViewHolder) {
        // Non-premium users get the offer dialog and the cursor is not touched.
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

        cursor!!.moveToPosition(holder.bindingAdapterPosition)

        val eventId = cursor!!.getInt(1)
        val currentDate = cursor!!.getString(2)!!

        NoteEditSheet.newInstance(
            eventId,
            currentDate,
            formatDate(currentDate),
            false
        ).show(activityContext.supportFragmentManager, null)
    }

    private fun formatDate(dateString: String): String {
        // Parse the date using LocalDate and format using pre-instantiated formatter
        val date = LocalDate.parse(dateString, DateFormats.instance.compactDate)
        return date.format(formatter)
    }

    private fun initFormatter() {
        val pattern = DateFormat.getBestDateTimePattern(
            AppUtils.getPrimaryLocale(activityContext),
            "MMM d, yyyy"
        )

        formatter = DateTimeFormatter.ofPattern(pattern, AppUtils.getPrimaryLocale(activityContext))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.occurrence_list_item, parent, false)

        val viewHolder = ViewHolder(view)

        viewHolder.moreButton.setOnClickListener {
            cursor?.run {
                // Load next page
                moveToLast()

                // Third item from left (0-index)
                val currentDate = getString(2)

                // Called when next page needs to be loaded
                loadNextPageListener.onLoadNextPage(currentDate)
            }
        }

        viewHolder.editButton.setOnClickListener {
            showEditDialog(viewHolder)
        }

        return viewHolder
    }

    private fun bindItem(holder: ViewHolder, position: Int) {
        // Binding only happens when getItemCount is above 0, which requires a cursor, so the !!
        // holds here.
        val cursor = cursor!!

        cursor.moveToPosition(position)

        // Extract date
        val date = cursor.getString(2)!!

        // Extract text, null when absent
        val text = cursor.getString(3)

        bindDate(holder, date)
        bindText(holder, text)
        // Recomputed on every bind because holders are recycled and could keep a visible button
        // from an earlier row.
        updateLoadMoreVisibility(holder)
    }

    fun swapCursor(newCursor: Cursor?) {
        val oldCursor = cursor

        // Swapping in the same cursor returns early, so it is not closed while still in use.
        if (newCursor === oldCursor) {
            return
        }

        // The old cursor is closed here; callers must not read it afterwards.
        oldCursor?.close()

        cursor = newCursor
        // A null cursor counts as 0 rows, so hasLoadMore becomes false.
        hasLoadMore = (newCursor?.count ?: 0) > pageSize

        notifyDataSetChanged() // Notify change
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int {
        return cursor?.run {
            // With pageSize 20, a count of 5 shows all 5 rows; only an overflow row is hidden.
            if (count > pageSize) {
                count - 1
            } else {
                count
            }
        } ?: 0
    }

    // For stable IDs
    override fun getItemId(position: Int): Long {
        return if (cursor != null) {
            // This moves the shared cursor, so every reader positions it again before reading, as
            // bindItem does.
            cursor!!.moveToPosition(position)

            cursor!!.getInt(0).toLong()
        } else {
            RecyclerView.NO_ID
        }
    }

    private fun bindText(holder: ViewHolder, text: String?) {
        if (text == null) {
            holder.textView.visibility = View.GONE
        } else {
            holder.textView.visibility = View.VISIBLE
            holder.textView.text = text
        }
    }

    private fun updateLoadMoreVisibility(holder: ViewHolder) {
        // Only index pageSize - 1, the last visible row, can show the button; with pageSize 20
        // that is index 19, and only when hasLoadMore.
        if (holder.bindingAdapterPosition == pageSize - 1 && hasLoadMore) {
            holder.moreButton.visibility = View.VISIBLE
        } else {
            holder.moreButton.visibility = View.GONE
        }
    }

    private fun bindDate(holder: ViewHolder, date: String) {
        val localDate = LocalDate.parse(date, DateFormats.instance.compactDate)

        holder.dateView.text = localDate.format(formatter)
    }
}
