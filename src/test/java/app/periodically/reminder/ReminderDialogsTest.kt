/*
 * Shows each reminder dialog fragment inside a bare themed host and captures what the dialog hands
 * back through the fragment result API. show registers a listener under the given key before
 * showing the dialog, then idles the main looper so the dialog gets created. ok clicks the
 * positive button and idles again so the result reaches the results map. Tests then read DAYS and
 * TIME from the stored bundles. A missing key means the dialog published nothing.
 */
package app.periodically.reminder

import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.periodically.R
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A themed activity for the dialogs alone; the edit screen's own tests run through MainActivity. */
class ReminderDialogHost : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so it is in place before any view or dialog of
        // this activity inflates.
        setTheme(R.style.ThemeDayNight)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReminderDialogsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own activity and its
     * own results map.
     */
    private val activity = Robolectric.buildActivity(ReminderDialogHost::class.java).setup().get()
    private val results = mutableMapOf<String, Bundle>()

    private fun show(dialog: DialogFragment, key: String): AlertDialog {
        // The listener is tied to the activity's lifecycle. Registering again under the same key
        // replaces the earlier listener.
        activity.supportFragmentManager.setFragmentResultListener(key, activity) { _, result -> results[key] = result }
        dialog.show(activity.supportFragmentManager, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment's dialog exists only once the fragment has been created, which is why the
        // looper was idled first.
        return dialog.dialog as AlertDialog
    }

    private fun AlertDialog.ok() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun intervalReminderRefusesAnEmptyIntervalAndStoresEveryDayAsNegative() {
        val dialog = show(IntervalReminderDialog.newInstance(0, "0000", 0), "IntervalReminderDialog")
        dialog.findViewById<TextView>(R.id.interval_reminder_dialog_radio_every_day)!!.performClick()
        dialog.ok()
        assertEquals("Please enter a number of days.",
            dialog.findViewById<TextInputLayout>(R.id.interval_reminder_dialog_interval_input_layout)!!.error)
        assertTrue(dialog.isShowing)
        // The validation error keeps the dialog open and publishes no result.
        assertNull(results["IntervalReminderDialog"])

        dialog.findViewById<TextView>(R.id.interval_reminder_dialog_interval_edit_text)!!.text = "4"
        dialog.findViewById<Slider>(R.id.interval_reminder_dialog_time_slider)!!.value = 9f
        dialog.ok()
        // With the every-day radio chosen, the typed 4 comes back as -4. The slider value 9 comes
        // back as "0900", so TIME is a zero-padded HHMM string.
        assertEquals(-4, results["IntervalReminderDialog"]!!.getInt("DAYS"))
        assertEquals("0900", results["IntervalReminderDialog"]!!.getString("TIME"))
    }

    @Test
    fun reminderDialogsOpenOnTheStoredValuesAndHandThemBack() {
        val prediction = show(PredictionReminderDialog.newInstance(2, "0900", 0), "PredictionReminderDialog")
        assertEquals("2 days before", prediction.text(R.id.prediction_reminder_dialog_days_text))
        prediction.ok()
        assertEquals(2, results["PredictionReminderDialog"]!!.getInt("DAYS"))
        assertEquals("0900", results["PredictionReminderDialog"]!!.getString("TIME"))

        val lateness = show(LatenessReminderDialog.newInstance(-2, "0700", 0), "LatenessReminderDialog")
        // A stored -2 opens the dialog showing Every day.
        assertEquals("Every day", lateness.text(R.id.lateness_reminder_dialog_days_text))
        lateness.findViewById<Slider>(R.id.lateness_reminder_dialog_days_slider)!!.value = 0f
        assertEquals("Never", lateness.text(R.id.lateness_reminder_dialog_days_text))
        assertFalse(lateness.findViewById<Slider>(R.id.lateness_reminder_dialog_time_slider)!!.isEnabled)
        lateness.ok()
        // Moving the days slider to 0 shows Never and disables the time slider. Never is handed
        // back as -1.
        assertEquals(-1, results["LatenessReminderDialog"]!!.getInt("DAYS"))
    }
}
