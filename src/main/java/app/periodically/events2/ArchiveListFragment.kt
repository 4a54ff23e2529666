/*
 * Lists archived events from the content provider, optionally narrowed by a search term, and opens
 * an event's detail screen behind a circular colour reveal. onCreate restores the search term and
 * registers for search results. onViewCreated binds views, sets up toolbar, menu and adapter, then
 * starts cursor loader 0. onCreateLoader builds the query from searchTerm, and onLoadFinished
 * swaps the cursor in and picks the list, empty or no-results view. A new or cleared search
 * updates the subtitle and menu, then rebuilds the loader. A click is accepted only while
 * itemClickEnabled is true; the click clears it and onResume sets it again.
 */
package app.periodically.events2

import android.animation.Animator
import android.content.SharedPreferences
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat as WindowInsets
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.util.AppUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import kotlin.math.abs

/**
 * Receives the archive cursor through loader callbacks and item taps through the adapter. View
 * fields are lateinit and set in bindViews, so any method touching them must run after
 * onViewCreated.
 */
class ArchiveListFragment : Fragment(),
    LoaderManager.LoaderCallbacks<Cursor>,
    EventListAdapter.OnEventClickListener {
    private var actionBar: ActionBar? = null
    private var adapter: EventListAdapter? = null
    /**
     * Set after onViewCreated has started loader 0, so the next onResume skips initLoader; later
     * resumes call initLoader, which reuses loader 0 if it still exists.
     */
    private var hasLoaded = false
    /**
     * Only true when the bar is scrolled fully off; read by showOverlayView to hide the app bar
     * during the reveal.
     */
    private var appBarCollapsed = false
    private var lightTheme = false
    /**
     * False until onResume; the first accepted click clears it, so further taps are ignored while
     * the reveal and transaction run.
     */
    private var itemClickEnabled = false
    private var backgroundColor = 0
    /**
     * Null means no filter. It drives the query selection, the subtitle, which menu item shows and
     * which empty view appears.
     */
    private var searchTerm: String? = null
    /**
     * Indexed by an event's colour index to pick the reveal colour in light theme.
     */
    private lateinit var lightColors: IntArray
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, since readSettings and registerResultListener-driven code use
        // activityContext.
        initActivityContext()
        readSettings(savedInstanceState)
        registerResultListener()
    }

    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    private fun readSettings(bundle: Bundle?) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        lightTheme = AppUtils.isLightMode(activityContext)
        backgroundColor = AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
        lightColors = resources.getIntArray(R.array.colors_theme_light)
        // Restores the value written by onSaveInstanceState; null on a fresh start.
        searchTerm = bundle?.getString("searchTerm")
    }

    private fun registerResultListener() {
        // The key matches the one passed to SearchSheetDialog in showSearchSheet, so results
        // posted under it arrive here while this fragment is at least started.
        parentFragmentManager.setFragmentResultListener(
            "EventSearchSheet.ArchiveListFragment",
            this
        ) { _, result -> onSearchRestored(result) }
    }

    private fun onSearchRestored(bundle: Bundle) {
        // A missing "SEARCH" entry yields null, which behaves like clearing the search.
        searchTerm = bundle.getString("SEARCH")
        updateActionBarTitle()
        // Re-runs onPrepareMenu so the search and clear items swap visibility.
        activityContext.invalidateOptionsMenu()
        // Skipped while no adapter exists; onViewCreated then starts the loader with the new term
        // anyway.
        restartLoader()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.archive_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyMainBackground()
        setupInsetsListener()
        setupToolbar()
        setupMenuProvider()
        setupAdapter()
        setupRecyclerView()
        // restartLoader discards any loader kept from an earlier view, so the query is rebuilt
        // with the current searchTerm.
        loaderManager.restartLoader(0, null, this)
        hasLoaded = true
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.archive_list_main)
        appBarLayout = view.findViewById(R.id.archive_list_app_bar_layout)
        toolbar = view.findViewById(R.id.archive_list_toolbar)
        recyclerView = view.findViewById(R.id.archive_list_recycler_view)
        emptyView = view.findViewById(R.id.archive_empty_view)
        noResultsView = view.findViewById(R.id.event_search_no_results_view)
        noResultsTextView = view.findViewById(R.id.event_search_no_results_text)
        overlay = view.findViewById(R.id.archive_list_overlay)
    }

    private fun applyMainBackground() {
        mainLayout.setBackgroundColor(backgroundColor)
    }

    private fun setupInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(
            mainLayout
        ) { _: View?, windowInsets: WindowInsets ->
            applyInsetsPadding(windowInsets)
            // Insets are consumed because padding is applied here by hand.
            WindowInsets.CONSUMED
        }
    }

    /**
     * Left, top and right insets pad the main layout; the bottom inset goes into the list's bottom
     * padding instead. Example: basic_padding_sides of 16px and a 48px bottom inset give 64px.
     */
    private fun applyInsetsPadding(windowInsets: WindowInsets) {
        val insets = windowInsets.getInsets(
            WindowInsets.Type.systemBars()
                or WindowInsets.Type.displayCutout()
                or WindowInsets.Type.ime()
        )
        mainLayout.setPadding(
            insets.left,
            insets.top,
            insets.right,
            mainLayout.getPaddingBottom()
        )
        val sidePadding = AppUtils.getSidePadding(activityContext)
        val topPadding =
            activityContext.getResources().getDimension(R.dimen.recycler_view_top_padding)
                .toInt()
        val recyclerBottomPadding =
            activityContext.getResources().getDimension(R.dimen.basic_padding_sides).toInt() +
                    insets.bottom
        recyclerView.setPadding(
            sidePadding,
            topPadding,
            sidePadding,
            recyclerBottomPadding
        )
    }

    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        actionBar = (activityContext as AppCompatActivity).supportActionBar
        // Without an action bar the title, up button and offset listener are all skipped, so
        // appBarCollapsed stays false.
        if (actionBar == null) return
        actionBar!!.setTitle(R.string.archive_noun)
        updateActionBarTitle()
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeButtonEnabled(true)
        // Collapsed only at the full range, e.g. range 56 with offset -56; any partial scroll
        // counts as expanded.
        appBarLayout.addOnOffsetChangedListener { appBar, verticalOffset ->
            appBarCollapsed = abs(verticalOffset) ==
                    appBar.totalScrollRange
        }
    }

    private fun updateActionBarTitle() {
        if (actionBar == null) return
        // The subtitle is the search_infinitive string, a colon and the term, or removed when
        // there is no search.
        actionBar!!.subtitle = if (searchTerm == null) null else getString(R.string.search_infinitive) + ": " + searchTerm
    }

    private fun setupMenuProvider() {
        // Tied to the view lifecycle and only active while resumed, so the provider is dropped
        // with the view.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.event_archive_menu, menu)
                MenuCompat.setGroupDividerEnabled(menu, true)
            }

            override fun onPrepareMenu(menu: Menu) {
                updateSearchMenuItems(menu)
                tintSearchIcons(menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleMenuItem(menuItem)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Exactly one of search and clear is visible when both items exist.
     */
    private fun updateSearchMenuItems(menu: Menu) {
        val searchItem = menu.findItem(R.id.action_search)
        if (searchItem != null) {
            searchItem.isVisible = searchTerm == null
        }
        val clearItem = menu.findItem(R.id.action_clear_search)
        if (clearItem != null) {
            clearItem.isVisible = searchTerm != null
        }
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                showSearchSheet()
                true
            }
            R.id.action_clear_search -> {
                clearSearch()
                true
            }
            // The up arrow pops the activity's back stack.
            android.R.id.home -> {
                popBackStack()
                true
            }
            else -> false
        }
    }

    private fun showSearchSheet() {
        val searchSheet = SearchSheetDialog.newInstance("EventSearchSheet.ArchiveListFragment")
        // The result reaches the listener registered on parentFragmentManager only when that is
        // this same activity-level manager.
        searchSheet.show(activityContext.supportFragmentManager, null)
    }

    private fun clearSearch() {
        searchTerm = null
        updateActionBarTitle()
        activityContext.invalidateOptionsMenu()
        restartLoader()
    }

    private fun popBackStack() {
        activityContext.supportFragmentManager.popBackStack()
    }

    private fun restartLoader() {
        if (adapter == null) return
        // Destroying first forces onCreateLoader to run again with the new term; the destroy also
        // triggers onLoaderReset, which empties the adapter.
        loaderManager.destroyLoader(0)
        loaderManager.initLoader(0, null, this)
    }

    private fun setupAdapter() {
        // Starts without a cursor; onLoadFinished supplies one.
        adapter = EventListAdapter(activityContext, null, this)
        recyclerView.adapter = adapter
    }

    private fun setupRecyclerView() {
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(activityContext)
        recyclerView.layoutManager = layoutManager
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The two computed columns rearrange an 8-character value with dashes, e.g. "ABCDEFGH"
        // becomes "ABCD-EF-GH".
        val projection = arrayOf(
            "_id",
            "events_name",
            "events_color_index",
            "events_last_date",
            "events_prediction_date",
            "substr(events_last_date,1,4)||'-'||substr(events_last_date,5,2)||'-'||substr(events_last_date,7,2) AS last_date_iso",
            "substr(events_prediction_date,1,4)||'-'||substr(events_prediction_date,5,2)||'-'||substr(events_prediction_date,7,2) AS prediction_date_iso"
        )
        // The term is wrapped in % wildcards and quoted by sqlEscapeString, which doubles single
        // quotes, so O'Neil becomes '%O''Neil%'. With no term, only archived rows match.
        val selection: String =
            if (searchTerm == null) "events_archived = 1"
            else "UPPER(events_name) LIKE " +
                    DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") +
                    " COLLATE LOCALIZED AND events_archived = 1"
        // Sort mode 0 is used when the preference was never stored.
        val sort = EventHistoryUtils.buildSortOrder(activityContext, sharedPrefs.getInt("PREF_SORT_MODE", 0))
        val dataUri = MyContentProvider.eventsUri
        // Selection args are null because the term is already inlined into the selection.
        return CursorLoader(
            activityContext,
            dataUri,
            projection,
            selection,
            null,
            sort
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        onCursorLoaded(loader, data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the cursor so the adapter stops reading from it once the loader releases it.
        adapter?.swapCursor(null)
    }

    /**
     * A null cursor counts as zero rows. With no rows the toolbar is pinned, and the empty archive
     * view or the no-results view shows, depending on whether a search is active.
     */
    private fun onCursorLoaded(loader: Loader<Cursor>, cursor: Cursor?) {
        if (adapter == null) return
        adapter!!.swapCursor(cursor)
        val count = cursor?.count ?: 0
        if (count == 0) {
            disableToolbarScroll()
            if (searchTerm == null) {
                showEmptyState()
            } else {
                showNoResultsState()
            }
        } else {
            enableToolbarScroll()
            showResultsState()
        }
    }

    private fun disableToolbarScroll() {
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // Zero flags pin the toolbar in place.
        params.scrollFlags = 0
        // The new flags only take effect after a layout pass.
        toolbar.requestLayout()
    }

    private fun enableToolbarScroll() {
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // The toolbar scrolls away with the list and returns on any upward scroll.
        params.scrollFlags = (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS)
        toolbar.requestLayout()
    }

    private fun showEmptyState() {
        recyclerView.visibility = View.GONE
        noResultsView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    private fun showNoResultsState() {
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.GONE
        noResultsView.visibility = View.VISIBLE
        val base = getString(R.string.no_results_found)
        // The term, wrapped in single quotes, fills the string's format placeholder.
        noResultsTextView.text = String.format(base, "'$searchTerm'")
    }

    private fun showResultsState() {
        emptyView.visibility = View.GONE
        noResultsView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * x and y become the reveal centre. A null item throws at the !! below.
     */
    override fun onItemClicked(eventItem: EventItem?, x: Int, y: Int) {
        if (!itemClickEnabled) return
        itemClickEnabled = false
        val eventDetailFragment: Fragment = EventDetailFragment()
        val bundle = Bundle()
        bundle.putInt("EVENT_ID", eventItem!!.id)
        bundle.putString("EVENT_NAME", eventItem.name)
        bundle.putInt("EVENT_COLOR_INDEX", eventItem.colorIndex)
        eventDetailFragment.setArguments(bundle)
        // Outside light theme the reveal uses the plain background colour.
        var color = backgroundColor
        if (lightTheme) {
            // In light theme the reveal uses the event's light palette colour, so the colour index
            // must lie within colors_theme_light.
            color = lightColors[eventItem.colorIndex]
        }
        revealFragmentAfterLayout(eventDetailFragment, x, y, color)
    }

    private fun revealFragmentAfterLayout(fragment: Fragment, x: Int, y: Int, color: Int) {
        // Posted so the reveal runs after pending layout, when the overlay's width and height are
        // set.
        overlay.post { startCircularReveal(fragment, x, y, color) }
    }

    private fun startCircularReveal(target: Fragment, x: Int, y: Int, color: Int) {
        overlay.setBackgroundColor(color)
        // Calculate the largest possible radius from the clicked point
        val distTopLeft = Math.hypot(x.toDouble(), y.toDouble()).toFloat()
        val distTopRight = Math.hypot((overlay.width - x).toDouble(), y.toDouble()).toFloat()
        val distBottomLeft = Math.hypot(x.toDouble(), (overlay.height - y).toDouble()).toFloat()
        val distBottomRight = Math.hypot(
            (overlay.width - x).toDouble(),
            (overlay.height - y).toDouble()
        ).toFloat()
        val radius = maxOf(
            distTopLeft,
            maxOf(
                distTopRight,
                maxOf(
                    distBottomLeft,
                    distBottomRight
                )
            )
        )
        // Starting the reveal would lead to a fragment commit, which fails after state is saved.
        // If the view is destroyed or state is saved, the reveal is skipped and clicks stay
        // disabled until onResume.
        if (AppUtils.isViewDestroyed(this)) return
        if (this.isStateSaved) return
        // Reveal animator from radius 0 to the full circle
        val anim = ViewAnimationUtils.createCircularReveal(overlay, x, y, 0f, radius)
        // 200 ms.
        anim.setDuration(animationDuration.toLong())
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                showOverlayView()
            }

            override fun onAnimationEnd(animation: Animator) {
                // Drops the hardware layer set in showOverlayView once the animation ends.
                postClearLayerType(overlay)
                // If the commit throws, the overlay is hidden and the app bar and status bar are
                // restored, so the list is usable again.
                try {
                    showFragment(target)
                } catch (e: Exception) {
                    restoreContentVisibility()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                // no-op
            }

            override fun onAnimationRepeat(animation: Animator) {
                // no-op
            }
        })
        anim.start()
    }

    private fun showOverlayView() {
        // Light status bar icons are turned off while the overlay colour fills the screen.
        AppUtils.disableLightStatusBar(activityContext)
        if (appBarCollapsed) {
            appBarLayout.setVisibility(View.INVISIBLE)
        }
        // A hardware layer for the duration of the reveal; postClearLayerType removes it
        // afterwards.
        setHardwareLayer(overlay)
        overlay.setVisibility(View.VISIBLE)
    }

    private fun showFragment(target: Fragment) {
        // The new fragment gets a delayed enter animation, and this one a re-enter animator on
        // pop. Adding to the back stack lets back return to this list.
        activityContext.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_new_enter_delayed,
                0,
                R.animator.fragment_old_reenter,
                0
            )
            .replace(R.id.content_frame, target, "DashboardFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun restoreContentVisibility() {
        updateStatusBar()
        appBarLayout.setVisibility(View.VISIBLE)
        postClearLayerType(overlay)
        overlay.setVisibility(View.INVISIBLE)
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume so the app bar lifts when the list scrolls.
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
        applyWindowBackground()
        updateStatusBar()
        // Re-enables clicks, e.g. after returning from the detail screen.
        itemClickEnabled = true
        // The first resume after onViewCreated skips the call because a load is already running.
        if (hasLoaded) {
            hasLoaded = false
        } else {
            loaderManager.initLoader(0, null, this)
        }
    }

    private fun applyWindowBackground() {
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in readSettings on recreation.
        outState.putString("searchTerm", searchTerm)
    }

    private fun tintSearchIcons(menu: Menu) {
        // Both search items share the colorSecondary tint.
        val color = AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
        AppUtils.tintMenuIcon(menu, R.id.action_search, color)
        AppUtils.tintMenuIcon(menu, R.id.action_clear_search, color)
    }

    private fun updateStatusBar() {
        // Restores the status bar style that showOverlayView switched off.
        if (lightTheme) {
            AppUtils.enableLightStatusBar(activityContext)
        } else {
            AppUtils.disableLightStatusBar(activityContext)
        }
    }

    private fun setHardwareLayer(view: View) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    private fun postClearLayerType(view: View) {
        // Posted so the layer is cleared after the current callback finishes.
        view.post { view.setLayerType(View.LAYER_TYPE_NONE, null) }
    }

    /**
     * activityContext and sharedPrefs are set in onCreate and the views in bindViews. Reading any
     * of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var mainLayout: View
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var noResultsView: View
    private lateinit var noResultsTextView: TextView
    private lateinit var overlay: FrameLayout
    /**
     * Reveal length in milliseconds.
     */
    private val animationDuration: Int = 200
}
