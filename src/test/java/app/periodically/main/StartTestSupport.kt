/*
 * Starts MainActivity under Robolectric and acts on its screens as a user would. reset prepares
 * the database, the notification permission and the onboarding and premium flags. launch builds
 * the activity through setup() and then idles the main looper. The view helpers click, pick menu
 * items or press dialog buttons and idle again, so posted work runs before the test checks.
 * waitFor covers work that finishes on other threads by idling and sleeping in turns.
 */
package app.periodically.main

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.periodically.events2.CoreTestData
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** MainActivity started as the launcher starts it, and the steps a user takes on its screens. */
object Screens {
    /**
     * Looked up on each access from the current test's application.
     */
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** A new database; onboarding done unless told otherwise; premium only when a test asks. */
    fun reset(onboarded: Boolean = true, premium: Boolean = false) {
        CoreTestData.reset()
        // Grants the notification permission up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // commit() writes at once, so the flags are in place before launch.
        prefs.edit().putBoolean("PREF_ONBOARDING_COMPLETED", onboarded)
            .putBoolean("PREF_PREMIUM_INAPP", premium).commit()
    }

    /**
     * setup() takes the activity through create, start, resume and visible; a null intent starts
     * it as the launcher would.
     */
    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Advances the main looper's clock by 500 ms, running every task due in that time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Runs the main looper until done() holds: loaders and billing answer from their own threads. */
    fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of idling plus a real 50 ms sleep, about 5 seconds of wall time, before
        // the test fails.
        repeat(100) { idle(); if (done()) return; Thread.sleep(50) }
        fail("the screen did not get there")
    }

    /**
     * The most recently added fragment of type T at the top level of the activity's fragment
     * manager, or null if there is none.
     */
    inline fun <reified T : Fragment> MainActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Presses a button of the dialog that a DialogFragment of type T shows. */
    inline fun <reified T : DialogFragment> MainActivity.inDialog(id: Int, setUp: (Dialog) -> Unit = {}) {
        // requireDialog fails if the fragment shows no dialog. setUp runs before the press so it
        // can set the values the button reads.
        val dialog = shown<T>()!!.requireDialog()
        setUp(dialog)
        dialog.findViewById<View>(id).performClick()
        idle()
    }

    /** Selects a visible item of the toolbar's menu. */
    fun MainActivity.menu(toolbarId: Int, itemId: Int) {
        val menu = findViewById<Toolbar>(toolbarId).menu
        // Fails the test if the item is hidden, so no test selects an item a user could not see.
        assertTrue(menu.findItem(itemId).isVisible)
        // Runs the item's action as if it were tapped.
        menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /** The rows of a list, each as the texts it shows. */
    fun MainActivity.rows(listId: Int, textId: Int): List<String> {
        val list = findViewById<RecyclerView>(listId)
        // Only children the RecyclerView has laid out are read, so rows off screen are missing.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    /** The texts the window shows, in layout order. */
    fun texts(view: View): List<String> = when {
        // A hidden view gives no text for itself or its children, and empty TextViews are dropped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
