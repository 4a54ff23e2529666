/*
 * Shows the onboarding_track page and moves on to PredictionsFragment when Continue is tapped.
 * newInstance writes the step counters into the arguments bundle, and onCreate reads them back
 * after it captures the activity and loads the theme values. onViewCreated binds the views, sets
 * the window background, fits the layout to the window insets, sets the status bar style and
 * finally wires the button. Navigation raises the step by one and keeps the total unchanged.
 */
package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import app.periodically.util.AppUtils

class TrackFragment : Fragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var continueButton: Button

    private var lightStatusBar = false
    private var backgroundColor = 0
    private var currentStep = 0
    private var totalSteps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // loadState depends on activityContext, so captureActivity must come first or the lateinit
        // read throws.
        captureActivity()
        loadState()
        readArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.onboarding_track, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lateinit views are assigned here and then used by the insets listener and
        // setupButtons, so this call has to come first.
        bindViews(view)
        applyBackground()
        applyInsetsListener()
        applyStatusBarStyle()
        setupButtons()
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        // requireArguments throws IllegalStateException unless the fragment was created with
        // newInstance. An absent counter reads as 0.
        val args = requireArguments()
        currentStep = args.getInt(CURRENT_STEP)
        totalSteps = args.getInt(TOTAL_STEPS)
    }

    private fun loadState() {
        lightStatusBar = AppUtils.isLightMode(activityContext)
        backgroundColor =
            AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.onboarding_track_main)
        continueButton = view.findViewById(R.id.onboarding_track_continue)
    }

    private fun applyBackground() {
        // The background goes on the shared window, so it stays in place for the next page until
        // that page sets its own.
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    // Applies the window insets as margins of the main layout.
    private fun applyInsetsListener() {
        // The mask joins system bars, keyboard and display cutout, so the margins also clear the
        // keyboard and any notch.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, insets ->
            val systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout(),
            )

            // The parent must give mainLayout MarginLayoutParams, or this cast throws
            // ClassCastException.
            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = systemInsets.top
            // Example: with the keyboard open and a 600 px bottom inset, a 16 px padding dimension
            // gives a 616 px bottom margin. When the keyboard closes, the margin is set afresh and
            // does not add up.
            params.bottomMargin =
                systemInsets.bottom + resources.getDimensionPixelSize(R.dimen.half_basic_padding_sides)
            params.leftMargin = systemInsets.left
            params.rightMargin = systemInsets.right
            mainLayout.layoutParams = params

            // Consuming the insets keeps the child views from padding themselves a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun applyStatusBarStyle() {
        // The branch is chosen by the flag loadState stored, so the status bar style follows the
        // value AppUtils.isLightMode returned when the fragment was created.
        if (lightStatusBar) {
            AppUtils.enableLightStatusBar(activityContext)
        } else {
            AppUtils.disableLightStatusBar(activityContext)
        }
    }

    private fun setupButtons() {
        continueButton.setOnClickListener(::onContinueClicked)
    }

    private fun onContinueClicked(v: View) {
        navigateNext()
    }

    private fun navigateNext() {
        // Pop-exit is 0, so no animation runs on the leaving page when Back is pressed. Example:
        // step 1 of 3 becomes PredictionsFragment step 2 of 3.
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
                PredictionsFragment.newInstance(currentStep + 1, totalSteps),
            )
            .addToBackStack(null)
            .commit()
    }

    companion object Factory {

        private const val CURRENT_STEP = "CURRENT_STEP"
        private const val TOTAL_STEPS = "TOTAL_STEPS"

        fun newInstance(
            currentStep: Int,
            totalSteps: Int,
        ): TrackFragment {

            // The counters are stored in arguments, which the framework keeps when it recreates
            // the fragment.
            val fragment = TrackFragment()
            fragment.arguments =
                bundleOf(
                    CURRENT_STEP to currentStep,
                    TOTAL_STEPS to totalSteps,
                )

            return fragment
        }
    }
}
