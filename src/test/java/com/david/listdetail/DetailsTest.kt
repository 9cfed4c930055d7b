/*
 * Drives the details screen end to end under Robolectric. Each test starts the app, taps a row of
 * the main list to open an item, and then reads the DetailsActivity it opens: its
 * ExpandableListView of tables, the list header of sentences, the menu and the ad banner. The
 * state set up in start is shared by the tests: main is the launched main list, and player keeps
 * the newest MediaPlayer created, so the play test can check its state. Rows are found by their
 * text, not by a fixed index.
 */
package com.david.listdetail

import android.graphics.Typeface
import android.media.MediaPlayer
import android.preference.PreferenceFragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.david.listdetail.activities.DetailsActivity
import com.david.listdetail.activities.MainActivity
import com.david.listdetail.activities.SettingsActivity
import com.david.listdetail.models.ListItem
import com.google.android.gms.ads.AdView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    private lateinit var main: MainActivity
    /**
     * Set by the create listener and overwritten by each later player, so it always holds the
     * newest one; it stays null until a player is made.
     */
    private var player: MediaPlayer? = null

    @Before
    fun start() {
        main = startApp()
        // The device serves each recording of the data, prepared a second after it is asked for.
        ListItem.items.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.sound), ShadowMediaPlayer.MediaInfo(2000, 1000)) }
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
    }

    private fun open(title: String): DetailsActivity {
        val list = main.findViewById<RecyclerView>(R.id.main_recyclerView)
        // shownRows lays the list out first, so every row has a view holder. indexOfFirst gives -1
        // when no title matches, and the !! below then fails the test.
        val position = shownRows(list).indexOfFirst { it.startsWith("$title |") }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The click makes main start DetailsActivity, and follow builds that activity through its
        // whole start-up.
        return follow(main)
    }

    private fun tables(details: DetailsActivity) = details.findViewById<ExpandableListView>(R.id.details_expandableListView)

    /**
     * Collects the text of every TextView under view, depth first in child order, so for a
     * laid-out list the result follows the order on screen.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The header pair of each group, then the cells of the first row of [group]. */
    private fun pairs(details: DetailsActivity, group: Int = 0): List<String> {
        val list = tables(details)
        val adapter = list.expandableListAdapter
        // Views are built for the header of every group, but cells only for row 0 of the given
        // group. Null as convertView makes the adapter inflate fresh views. For tala this gives
        // "infinitive / present", then "past / ", then the first row of group 1.
        return (0 until adapter.groupCount).map { texts(adapter.getGroupView(it, false, null, list)).joinToString(" / ") } +
                texts(adapter.getChildView(group, 0, false, null, list)).joinToString(" / ")
    }

    @Test
    fun `details show the tapped item with its sentences and its tables in pairs`() {
        val details = open("bil")
        assertEquals("bil", details.title)
        val list = tables(details)
        layOut(list)
        // Layout order: the translation, type and sentence pairs of the header, then the header
        // pair and two rows of group 0, which is expanded, then the header of the collapsed next
        // group.
        assertEquals(listOf("car, automobile", "noun", "Sentences with bil", "Vi har en ny bil i dag.", "We have a new car today.", "Hon parkerar bilen", "She parks the car",
                "sing. indef", "pl. indef", "en bil", "bilar", "en bils", "bilars", "sing. def", "pl. def"), texts(list).map { it.toString() })
        // Only group 0 starts expanded, and the list carries exactly one footer view.
        assertTrue(list.isGroupExpanded(0) && list.footerViewsCount == 1)
        shadowOf(details).clickMenuItem(android.R.id.home)
        assertTrue(details.isFinishing)
    }

    @Test
    fun `a row of a filtered list opens its own item`() {
        (main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery("ka", false)
        assertEquals("katt", open("katt").title)
    }

    @Test
    fun `all_words is left out and an odd table stands alone in the last pair, with all its rows`() {
        val details = open("tala")
        // The tables of tala pair two to a group; past is left over and stands alone beside an
        // empty partner, which shows as the trailing " / ".
        assertEquals(listOf("infinitive / present", "past / ", "talade / "), pairs(details, 1))
        val list = tables(details)
        list.expandGroup(1)
        layOut(list)
        // Empty partner cells are dropped, so the last three texts are the rows of the expanded
        // past group.
        assertEquals(listOf("talade", "talades", "hade talat"), texts(list).map { it.toString() }.filter { it.isNotEmpty() }.takeLast(3))
    }

    @Test
    fun `marked parts show in the accent colour in tables and bold in sentences`() {
        val details = open("bil")
        val list = tables(details)
        // Cell 0 of row 0 in group 0 reads "en bil". Its one colour span runs from 3 to 6, which
        // covers bil after "en ".
        val cell = texts(list.expandableListAdapter.getChildView(0, 0, false, null, list))[0] as Spanned
        val colour = cell.getSpans(0, cell.length, ForegroundColorSpan::class.java).single()
        assertEquals("en bil", cell.toString())
        assertEquals(listOf(3, 6, 0xFFE91E63.toInt()), listOf(cell.getSpanStart(colour), cell.getSpanEnd(colour), colour.foregroundColor))
        // Position 0 of the wrapping adapter is the header view that holds the sentences.
        val header = (list.adapter as HeaderViewListAdapter).getView(0, null, list)
        for ((sentence, marked) in listOf("Vi har en ny bil i dag." to "bil", "Hon parkerar bilen" to "bilen")) {
            val text = texts(header).first { it.toString() == sentence } as Spanned
            val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
            assertEquals(Typeface.BOLD, bold.style)
            assertEquals(marked, text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))
        }
    }

    @Test
    fun `a table group switched off in settings is hidden and the rest pair anew`() {
        val drawer = main.findViewById<ListView>(R.id.main_navigation_drawer_listView)
        // Drawer row 3 opens settings. Row 0 is the app-name header, so this is the third entry of
        // the array.
        drawer.performItemClick(null, 3, 3)
        val settings = follow<SettingsActivity>(main)
        @Suppress("DEPRECATION")
        val preferences = (settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment).view!!.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("Singular tables", "Plural tables", "Verb tables"), (0 until preferences.count).map { preferences.adapter.getItem(it).toString() })
        // Position 1 unticks Plural tables. When bil is opened again, only the singular group
        // remains, paired as indefinite with definite.
        preferences.performItemClick(null, 1, 1)
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
        assertEquals(listOf("sing. indef / sing. def", "en bil / bilen"), pairs(open("bil")))
    }

    @Test
    fun `play says sound not available until the recording is prepared, then plays it`() {
        val details = open("bil")
        // Asked for at once, the recording is still preparing, so a toast shows and nothing plays.
        shadowOf(details).clickMenuItem(R.id.action_play)
        assertEquals("Sound not available", ShadowToast.getTextOfLatestToast())
        assertFalse(player!!.isPlaying)
        // Advancing the main looper by one second lets preparation complete.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(details).clickMenuItem(R.id.action_play)
        assertTrue(player!!.isPlaying)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(details)
        // Destroying the screen must leave the player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun `the free version shows the ad banner`() {
        // VersionManager starts as free, so the banner is visible and shows the text that loadAd
        // sets.
        val adView = open("bil").findViewById<AdView>(R.id.adView)
        assertEquals(View.VISIBLE, adView.visibility)
        assertEquals("Advertisement", adView.text)
    }
}
