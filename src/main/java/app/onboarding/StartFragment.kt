/*
 * Shows the first onboarding page, with a title built from the app name, and offers two ways
 * forward. OK opens TrackFragment as step 1 of a fixed total of 3. Skip hands control to the host
 * activity through OnboardingListener.onOnboardingFinished and never visits the other pages.
 * onCreate captures the activity and reads the theme values, and onViewCreated binds the views and
 * styles the window before it wires both buttons. Unlike the later pages, it takes no arguments.
 */
package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import app.periodically.util.AppUtils

class StartFragment : Fragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var titleView: TextView
    private lateinit var okButton: Button
    private lateinit var skipButton: Button

    private var lightStatusBar = false
    private var backgroundColor = 0
    /**
     * This total is handed to TrackFragment, and each later page passes it on unchanged.
     */
    private val totalSteps = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity must be captured before loadState, which reads it through the lateinit
        // field.
        captureActivity()
        loadState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.onboarding_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views must be bound before the insets listener and the click listeners touch them.
        bindViews(view)
        applyBackground()
        applyInsetsListener()
        applyStatusBarStyle()
        setupButtons()
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun loadState() {
        lightStatusBar = AppUtils.isLightMode(activityContext)
        backgroundColor =
            AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.onboarding_start_main)
        titleView = view.findViewById(R.id.onboarding_start_title)
        okButton = view.findViewById(R.id.onboarding_start_ok)
        skipButton = view.findViewById(R.id.onboarding_start_skip)
    }

    private fun applyBackground() {
        // The color goes on the activity's window and not on this fragment's view, so it covers
        // the area behind the system bars too.
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    // Applies the window insets as margins of the main layout.
    private fun applyInsetsListener() {
        // The listener reads mainLayout's params through a MarginLayoutParams cast, so the parent
        // layout has to supply margin params or the cast throws.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, insets ->
            val systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout(),
            )

            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = systemInsets.top
            // Example: a 30 px bottom inset plus a 16 px padding dimension gives a 46 px margin.
            // The margin is replaced on each dispatch, so it does not grow.
            params.bottomMargin =
                systemInsets.bottom + resources.getDimensionPixelSize(R.dimen.half_basic_padding_sides)
            params.leftMargin = systemInsets.left
            params.rightMargin = systemInsets.right
            mainLayout.layoutParams = params

            // Consuming the insets stops them from being passed on to the child views.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun applyStatusBarStyle() {
        if (lightStatusBar) {
            AppUtils.enableLightStatusBar(activityContext)
        } else {
            AppUtils.disableLightStatusBar(activityContext)
        }
    }

    private fun setupButtons() {
        val title = getString(R.string.welcome_title)
        // welcome_title is used as a format string with app_name as its argument; String.format
        // formats with the default locale.
        titleView.text = String.format(title, getString(R.string.app_name))

        okButton.setOnClickListener(::onOkClicked)
        skipButton.setOnClickListener(::onSkipClicked)
    }

    private fun onOkClicked(v: View) {
        navigateNext()
    }

    private fun onSkipClicked(v: View) {
        finishOnboarding()
    }

    private fun navigateNext() {
        // Passing 1 means the start page is not counted as a step. The pages that follow are
        // numbered Track 1, Predictions 2 and Statistics 3.
        activityContext.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.onboarding_new_enter,
                R.anim.onboarding_old_exit,
                R.animator.fragment_old_reenter,
                0,
            )
            .replace(
                R.id.content_frame,
                TrackFragment.newInstance(1, totalSteps),
            )
            .addToBackStack(null)
            .commit()
    }

    private fun finishOnboarding() {
        (activityContext as OnboardingListener).onOnboardingFinished()
    }
}
