/*
 * Shows the notes recorded for one event as a paged, newest-first list, read through a
 * CursorLoader from the content provider's history table. onCreate reads the event id, name and
 * color index from the arguments and picks the background color. onViewCreated then styles the
 * window and toolbar, attaches the adapter and starts the loader. When the adapter asks for the
 * next page it passes a date, which is stored in pageStart, and the loader is destroyed and
 * created again so its query uses that bound. pageStart is kept in the saved instance state, so a
 * recreated fragment queries from the same date.
 */
package app.periodically.events2

import android.database.Cursor
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.periodically.R
import app.periodically.database.MyContentProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import app.periodically.util.AppUtils

/**
 * Serves as its own loader callbacks and as the adapter's next-page listener, so the single loader
 * id 0 serves every page.
 */
class EventNoteListFragment : Fragment, LoaderManager.LoaderCallbacks<Cursor>, NoteListAdapter.LoadNextPageListener {

    /**
     * Set in onCreate and used by every later step, so nothing may read it before onCreate runs.
     */
    private lateinit var activityContext: FragmentActivity
    private var eventId = 0
    private lateinit var eventName: String
    private var eventColorIndex = 0
    private var backgroundColor = 0
    /**
     * Upper bound on history_date for the query; null means no bound, so the newest notes load.
     */
    private var pageStart: String? = null
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var toolbar: com.google.android.material.appbar.MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    /**
     * Built once and kept when the view is recreated, since setupAdapter only creates it while
     * null; the loader callbacks ignore results while it is null.
     */
    private var adapter: NoteListAdapter? = null
    /**
     * Set once onViewCreated has started the loader, so the onResume that follows does not call
     * initLoader again; later resumes without a new view do call it.
     */
    private var skipNextResumeLoad = false
    /**
     * Rows per page; the query asks for one more than this.
     */
    private val pageSize = 100

    /**
     * The framework needs a no-argument constructor to recreate the fragment, so all input arrives
     * through the arguments bundle.
     */
    constructor() : super()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyWindowBackground()
        applyWindowInsets()
        setupToolbar()
        updateStatusBar()
        registerMenuProvider()
        setupAdapter()
        setupLayoutManager()
        // restartLoader rather than initLoader, so the query is rebuilt from the current eventId
        // and pageStart even when a loader with id 0 already exists.
        loaderManager.restartLoader(0, null, this)
        skipNextResumeLoad = true
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.note_list_main)
        appBarLayout = view.findViewById(R.id.note_list_app_bar_layout)
        toolbar = view.findViewById(R.id.note_list_toolbar)
        recyclerView = view.findViewById(R.id.note_list_recycler_view)
    }

    private fun applyWindowBackground() {
        activityContext.getWindow().getDecorView().setBackgroundColor(backgroundColor)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v: View, windowInsets: WindowInsetsCompat ->

            // Apply the insets
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
            )
            val mlp: ViewGroup.MarginLayoutParams =
                mainLayout.getLayoutParams() as ViewGroup.MarginLayoutParams
            mlp.topMargin = insets.top
            // The bottom inset goes into the list's padding instead of this margin, so the list
            // reaches the screen edge while its last item can still scroll clear of the navigation
            // bar or keyboard.
            mlp.bottomMargin = 0
            mlp.leftMargin = insets.left
            mlp.rightMargin = insets.right
            mainLayout.setLayoutParams(mlp)

            val sidePadding = AppUtils.getSidePadding(activityContext)
            val topPadding =
                activityContext.getResources()
                    .getDimension(R.dimen.recycler_view_top_padding).toInt()
            // For example, a bottom inset of 48 px adds 48 to the basic_padding_sides dimension;
            // the value is recomputed on every inset pass.
            val bottomPadding = activityContext.getResources()
                .getDimension(R.dimen.basic_padding_sides).toInt() + insets.bottom
            recyclerView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding)

            // CONSUMED if you don't want the window insets to keep passing
            // down to descendant views.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        val activity = activityContext as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        // Without an action bar, the title, Up arrow and scroll flags are all skipped.
        val actionBar = activity.getSupportActionBar() ?: return
        actionBar.setTitle(eventName)
        actionBar.setSubtitle(R.string.notes_noun)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        val appBarLayoutParams = toolbar.getLayoutParams() as AppBarLayout.LayoutParams
        // The toolbar scrolls away with the list, comes back on any upward scroll, and snaps fully
        // open or closed.
        appBarLayoutParams.setScrollFlags(
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        )
    }

    private fun setupAdapter() {
        if (adapter == null) {
            adapter = NoteListAdapter(activityContext, pageSize, this)
        }
        recyclerView.setAdapter(adapter)
    }

    private fun registerMenuProvider() {
        // Tied to the view lifecycle and active only while RESUMED, so the provider goes away with
        // the view and is not added twice.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Handle the menu selection
                return when (menuItem.getItemId()) {
                    // The Up arrow pops the back stack rather than finishing the activity.
                    android.R.id.home -> {
                        activityContext.getSupportFragmentManager().popBackStack()
                        true
                    }
                    else -> false
                }
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // No menu items are created here
            }

            override fun onPrepareMenu(menu: Menu) {
                // No menu items need preparing here
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED)
    }

    private fun setupLayoutManager() {
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(activityContext))
    }

    private fun updateStatusBar() {
        AppUtils.disableLightStatusBar(activityContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: activityContext must be set before loadThemeColors reads resources and
        // the theme through it.
        captureActivity()
        readArguments()
        loadThemeColors(savedInstanceState)
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val arguments = requireArguments()
        eventId = arguments.getInt("EVENT_ID")
        // A missing EVENT_NAME throws here, while missing ints fall back to 0.
        eventName = arguments.getString("EVENT_NAME")!!
        eventColorIndex = arguments.getInt("EVENT_COLOR_INDEX")
    }

    private fun loadThemeColors(savedInstanceState: Bundle?) {
        // In light mode the color comes from the light theme palette at eventColorIndex, which must
        // be within that array's range. Otherwise it comes from the theme attribute.
        backgroundColor =
            if (AppUtils.isLightMode(activityContext)) activityContext.getResources()
                .getIntArray(R.array.colors_theme_light)[eventColorIndex] else AppUtils.resolveAttributeData(
                activityContext,
                R.attr.myBackgroundColor
            )
        // Only pageStart is restored; everything else is rebuilt from the arguments.
        if (savedInstanceState != null) {
            //Restore the fragment's state
            pageStart = savedInstanceState.getString("pageStart")
        }
    }

    override fun onResume() {
        super.onResume()
        // The app bar lifts when this list is scrolled.
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
        if (skipNextResumeLoad) {
            skipNextResumeLoad = false
        } else {
            // initLoader reuses an existing loader with id 0 and redelivers its last cursor, or
            // creates one if none exists.
            loaderManager.initLoader<Cursor>(0, null, this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.note_list_fragment, container, false)
    }

    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Cursor> {
        val projection = arrayOf(
            BaseColumns._ID,
            "history_event_id",
            "history_date",
            "history_note"
        )
        // With eventId 7 and pageStart null this gives "history_event_id = 7 and history_note is
        // not null", so rows with a null note are never listed.
        var selection =
            "history_event_id = " + eventId + " and history_note is not null"
        if (pageStart != null) {
            // The bound is inclusive, so the row dated exactly pageStart is part of the new page.
            selection += " and history_date <= " + pageStart
        }
        // With pageSize 100 this asks for 101 rows, so a result with more than 100 rows shows that
        // more notes exist beyond this page.
        val sortOrder = "history_date desc limit " + (pageSize + 1)
        val uri = MyContentProvider.historyUri
        return CursorLoader(
            activityContext,
            uri,
            projection,
            selection,
            null,
            sortOrder
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        if (adapter != null) {
            adapter!!.swapCursor(data)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (adapter != null) {
            // Drops the cursor before the loader closes it, so the adapter never reads a closed
            // cursor.
            adapter!!.swapCursor(null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //Save the fragment's state here
        outState.putString("pageStart", pageStart)
    }

    /**
     * Called by the adapter with the date the next page starts from.
     */
    override fun onLoadNextPage(pageStart: String) {
        this.pageStart = pageStart
        reloadNotes()
    }

    private fun reloadNotes() {
        // Without an adapter there is nowhere to show results, so no query is started.
        if (adapter == null) {
            return
        }
        // Destroy first, because initLoader alone would return the old loader with its old
        // selection and ignore the new pageStart.
        loaderManager.destroyLoader(0)
        loaderManager.initLoader<Cursor>(0, null, this)
    }
}
