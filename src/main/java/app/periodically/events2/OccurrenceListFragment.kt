/*
 * Shows one event's recorded occurrences (history rows), newest first, in a RecyclerView fed by a
 * CursorLoader over the content provider, under a toolbar colored for the event. onCreate reads
 * the arguments and resolves the color. onViewCreated binds the views, installs insets, toolbar,
 * menu and adapter, and then starts loader 0. The adapter requests paging through onLoadNextPage:
 * the date it passes becomes pageStart and the loader is rebuilt to read rows on or before that
 * date. pageStart survives recreation via saved state, and onResume reloads the list except on the
 * resume that immediately follows view creation.
 */
package app.periodically.events2

import android.database.Cursor
import android.os.Bundle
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
import app.periodically.util.AppUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
import com.google.android.material.appbar.MaterialToolbar

class OccurrenceListFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>,
    OccurrenceAdapter.LoadNextPageListener {

    private var eventId = 0
    private var colorIndex = 0
    private var themeColor = 0
    /**
     * Null means start from the newest row; otherwise it is concatenated raw into the selection as
     * an upper bound on history_date.
     */
    private var pageStart: String? = null
    /**
     * The loader requests one row more than this, 101 rows; the adapter is given the same size.
     */
    private val pageSize = 100

    // Set after the loader is started in onViewCreated so that the next onResume() call
    // does not restart it.
    private var skipNextReload = false

    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var eventName: String

    /**
     * Created once and reused across view recreation; restartLoader does nothing while it is null.
     */
    private var adapter: OccurrenceAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        captureActivity()
        readArguments()
        initThemeColor(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewBindings(view)
        applyBackgroundColor()
        installWindowInsetsListener()
        setupToolbarContent()
        setupSystemBars()
        setupMenuHost()
        setupRecyclerAdapter()
        setupRecyclerLayout()

        // Starts loader 0, or reconnects to it if it already exists, without rerunning the query.
        loaderManager.initLoader(0, null, this)
        skipNextReload = true
    }

    private fun setupViewBindings(view: View) {
        mainLayout = view.findViewById(R.id.occurrence_list_main)
        appBarLayout = view.findViewById(R.id.occurrence_list_app_bar_layout)
        toolbar = view.findViewById(R.id.occurrence_list_toolbar)
        recyclerView = view.findViewById(R.id.occurrence_list_recycler_view)
    }

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        val projection = arrayOf(
            "_id",
            "history_event_id",
            "history_date",
            "history_note"
        )

        var selection = "history_event_id = " + eventId

        // Uses <= so the row at the page boundary date is included in the new page.
        pageStart?.let {
            selection = selection + " and history_date <= " + it
        }

        // The limit rides on the sort order because CursorLoader has no separate limit argument;
        // with pageSize 100 this gives "history_date desc limit 101".
        val sortOrder = "history_date desc limit " + (pageSize + 1)
        val uri = MyContentProvider.getHistoryUri()

        return CursorLoader(activityContext, uri, projection, selection, null, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // onLoaderReset passes null so the adapter lets go of the cursor the loader is about to
        // close.
        adapter?.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter?.swapCursor(null)
    }

    override fun onLoadNextPage(pageStart: String) {
        this.pageStart = pageStart
        restartLoader()
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val arguments = requireArguments()
        eventId = arguments.getInt("EVENT_ID")
        // Throws if EVENT_NAME is missing, while missing EVENT_ID or EVENT_COLOR_INDEX silently
        // become 0.
        eventName = arguments.getString("EVENT_NAME")!!
        colorIndex = arguments.getInt("EVENT_COLOR_INDEX")
    }

    private fun initThemeColor(savedInstanceState: Bundle?) {
        // In light mode the event's own color is taken from colors_theme_light, so colorIndex must
        // be a valid index into that array. Otherwise the theme's background attribute is used.
        themeColor = if (AppUtils.isLightMode(activityContext)) {
            activityContext.resources.getIntArray(R.array.colors_theme_light)[colorIndex]
        } else {
            AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
        }

        // Restoring pageStart makes the loader built after recreation query the same page.
        savedInstanceState?.let { pageStart = it.getString("pageStart") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.occurrence_list_fragment, viewGroup, false)
    }

    private fun restartLoader() {
        // Skips the restart until setupRecyclerAdapter has created the adapter.
        if (adapter == null) {
            return
        }
        // Discards the old loader and its data, so onCreateLoader runs again and reads the current
        // pageStart.
        loaderManager.destroyLoader(0)
        loaderManager.restartLoader(0, null, this)
    }

    override fun onResume() {
        super.onResume()

        // Tell appBarLayout which view it should listen to during scrolling.
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.getId())

        // The first resume after onViewCreated is skipped because initLoader has just run; later
        // resumes restart the loader so the list reflects changes made elsewhere.
        if (skipNextReload) {
            skipNextReload = false
            return
        }

        loaderManager
            .restartLoader(0, null, this)
    }

    private fun applyBackgroundColor() {
        // Colors the whole window behind the fragment, not just its layout.
        activityContext.window.decorView.setBackgroundColor(themeColor)
    }

    private fun installWindowInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, ::applyWindowInsets)
    }

    /**
     * Top, left and right insets become margins, while the bottom inset goes into the list's
     * padding so the last rows can scroll above the navigation bar or keyboard. Returning CONSUMED
     * stops the insets from being dispatched further to child views.
     */
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.ime()
        )
        val mlp = mainLayout.getLayoutParams() as ViewGroup.MarginLayoutParams
        mlp.topMargin = systemBars.top
        mlp.bottomMargin = 0
        mlp.leftMargin = systemBars.left
        mlp.rightMargin = systemBars.right
        mainLayout.setLayoutParams(mlp)

        val sidePadding = AppUtils.getSidePadding(activityContext)
        val resources = activityContext.resources
        val topPadding = resources
            .getDimension(R.dimen.recycler_view_top_padding).toInt()
        // Bottom padding is the base padding plus the bottom inset, for example the navigation bar
        // height.
        val bottomPadding =
            resources.getDimension(R.dimen.basic_padding_sides).toInt() + systemBars.bottom
        recyclerView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding)

        return WindowInsetsCompat.CONSUMED
    }

    private fun setupToolbarContent() {
        toolbar.setBackgroundColor(themeColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)

        val actionBar = (activityContext as AppCompatActivity).supportActionBar
        // Without an action bar, neither the title nor the toolbar scroll flags are set.
        if (actionBar == null) {
            return
        }

        actionBar.setTitle(eventName)
        actionBar.setSubtitle(R.string.occurrences)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // The toolbar scrolls away with the list, returns on any upward scroll, and snaps fully
        // shown or fully hidden.
        params.scrollFlags = SCROLL_FLAG_SNAP or SCROLL_FLAG_SCROLL or SCROLL_FLAG_ENTER_ALWAYS
    }

    private fun setupRecyclerAdapter() {
        if (adapter == null) {
            // Passes this fragment as the listener that receives next-page requests.
            adapter = OccurrenceAdapter(activityContext, pageSize, this)
        }
        recyclerView.adapter = adapter
    }

    private fun setupRecyclerLayout() {
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activityContext)
    }

    private fun setupSystemBars() {
        AppUtils.disableLightStatusBar(activityContext)
    }

    private fun setupMenuHost() {
        val menuHost = activityContext
        // Tied to the view lifecycle at RESUMED, so the provider is active only while resumed and
        // is removed with the view. It adds no items and only handles Up.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleMenuItem(menuItem)
            }

            override fun onPrepareMenu(menu: Menu) {
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow pops the fragment back stack instead of finishing the activity.
            activityContext.supportFragmentManager.popBackStack()
            return true
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // A null pageStart is saved as null, so a restore starts again from the newest rows.
        outState.putString("pageStart", pageStart)
    }
}
