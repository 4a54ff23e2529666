/*
 * Runs the onboarding activity under Robolectric. It turns pages by setting the ViewPager's
 * currentItem. It reads each page's text from the fragment tagged for that position, and finds the
 * selected indicator by the drawable its background came from. Back and then Get started are
 * pressed in that order. So the last checks are that the activity is finishing, that it starts
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP, and that the completed flag is stored in the default
 * shared preferences.
 */
package app.periodically.onboarding

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.periodically.R
import app.periodically.main.MainActivity
import app.periodically.resetDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The earlier version's onboarding, started by an explicit intent. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    @Before
    fun setUp() = resetDatabase()

    @Test
    fun pagesThroughThreePagesAndGetStartedFinishes() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val indicators = listOf(R.id.indicator_1, R.id.indicator_2, R.id.indicator_3).map { activity.findViewById<ImageView>(it) }
        // The tag has the form FragmentPagerAdapter gives its fragments, "android:switcher:<pager
        // id>:<position>". The !! fails the test if no fragment for that position has been
        // created.
        fun page(position: Int) =
            (activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$position")!!.view as TextView).text.toString()
        // Returns the index of the first indicator whose background was made from the selected
        // drawable, or -1 if none was. For example, after currentItem = 1 the expected result is
        // 1.
        fun selected() = indicators.indexOfFirst { shadowOf(it.background).createdFromResId == R.drawable.onboarding_indicator_selected }

        assertEquals("Track the events that recur in your life", page(0))
        assertEquals(0, selected())
        pager.currentItem = 1
        assertEquals("See when each event is due next", page(1))
        assertEquals(1, selected())
        pager.currentItem = 2
        assertEquals("Learn from statistics and charts", page(2))
        assertEquals(2, selected())
        // Back steps to the page before.
        activity.onBackPressed()
        assertEquals(1, pager.currentItem)

        activity.findViewById<TextView>(R.id.get_started).performClick()
        assertTrue(activity.isFinishing)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // assertEquals compares the whole flags value, so no other flag may be set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_ONBOARDING_COMPLETED", false))
    }
}
