/*
 * Reads notes back from history rows. NoteForDateTask returns the note stored on one date, and
 * LatestNoteTask returns the newest date that carries a note, together with that note. Both
 * deliver through callbacks that the test captures in local variables.
 */
package app.periodically.events2

import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteTasksTest {
    @Before
    fun setUp() = CoreTestData.reset()

    @Test
    fun notesAreReadBackByDateAndTheLatestNoteWins() {
        val id = insertEvent("Run")
        addHistory(id, "20240101", note = "first")
        addHistory(id, "20240105", note = "second")
        // A dated row without a note, newer than both notes.
        addHistory(id, "20240109")

        var loaded: String? = null
        val noteListener = object : NoteForDateTask.NoteForDateCallback {
            override fun onNoteLoaded(note: String?) { loaded = note }
        }
        NoteForDateTask(context, id, "20240101", noteListener).run()
        assertEquals("first", loaded)
        NoteForDateTask(context, id, "20240109", noteListener).run()
        // A date whose row has no note gives null, replacing the earlier value.
        assertNull(loaded)

        var latest: Pair<String?, String?>? = null
        val latestListener = object : LatestNoteTask.LatestNoteCallback {
            override fun onLatestNoteLoaded(date: String?, note: String?) { latest = date to note }
        }
        LatestNoteTask(context, id, latestListener).run()
        // The row of 20240109 is the newest but has no note, so the latest note is the one from
        // 20240105.
        assertEquals("20240105" to "second", latest)
    }
}
