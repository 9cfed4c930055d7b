/*
 * Checks the main list after a full app start: the first rows, search filtering and ranking,
 * hiding the keyboard, and the sort dialog with its choice kept across a restart. It also checks
 * the study list boxes, which write the favorites preference. Rows are read with shownRows, and
 * titles keeps only the text before the first " |".
 */
package com.david.listdetail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import com.david.listdetail.activities.MainActivity
import com.david.listdetail.activities.SplashActivity
import com.david.listdetail.helpers.MainViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainListTest {

    private lateinit var main: MainActivity

    private fun list() = main.findViewById<RecyclerView>(R.id.main_recyclerView)
    private fun titles() = shownRows(list()).map { it.substringBefore(" |") }
    private fun searchView() = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
    /**
     * Favorites are kept in the private "prefs" file as item orders joined by ";", read with an
     * empty default.
     */
    private fun favorites() = main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("favorites", "")

    @Before
    fun start() {
        main = startApp()
    }

    @Test
    fun `start closes the splash and opens the main list with the free data`() {
        // startApp stores the launcher activity in splash, and that activity must have finished
        // after handing over to main.
        assertTrue(splash is SplashActivity && splash!!.isFinishing)
        assertEquals(MainActivity::class.java, main.javaClass)
        assertEquals(listOf("bil", "tala", "dricka", "katt"), titles())
    }

    @Test
    fun `word list shows title, translations, type and an unticked study list box in stored order`() {
        assertEquals(listOf("bil | car, automobile | noun", "tala | speak, talk | verb", "dricka | drink | verb", "katt | cat | noun"), shownRows(list()))
        assertFalse((list().findViewHolderForAdapterPosition(0) as MainViewHolder).favoriteCheckBox.isChecked)
    }

    @Test
    fun `search puts words that start with the text before words that only contain it`() {
        searchView().setQuery("ka", false)
        // katt starts with "ka", so it ranks first; dricka only contains it.
        assertEquals(listOf("katt", "dricka"), titles())
    }

    @Test
    fun `search matches table values without asterisks and translations, else shows no items found`() {
        // bilarna matches a table value of bil once asterisks are ignored; talk matches a
        // translation of tala.
        searchView().setQuery("bilarna", false)
        assertEquals(listOf("bil"), titles())
        searchView().setQuery("talk", false)
        assertEquals(listOf("tala"), titles())
        searchView().setQuery("xyz", false)
        assertEquals(listOf("No items found"), shownRows(list()))
    }

    @Test
    fun `submitting the search hides the keyboard`() {
        val searchView = searchView()
        searchView.isIconified = false
        // The keyboard that the user typed on.
        main.getSystemService(InputMethodManager::class.java).showSoftInput(searchView.findFocus(), 0)
        val inputMethodManager = shadowOf(main.getSystemService(InputMethodManager::class.java))
        assertTrue(inputMethodManager.isSoftInputVisible)
        // Passing true submits the query, not just the text change.
        searchView.setQuery("ka", true)
        assertFalse(inputMethodManager.isSoftInputVisible)
        assertEquals(listOf("katt", "dricka"), titles())
    }

    @Test
    fun `sort by type orders by type then title and the next start keeps it`() {
        shadowOf(main).clickMenuItem(R.id.action_sort)
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<RadioButton>(R.id.sort_order_radioButton).isChecked)
        dialog.findViewById<RadioButton>(R.id.sort_type_radioButton).performClick()
        // Choosing an option closes the dialog at once.
        assertFalse(dialog.isShowing)
        // Nouns come before verbs, with titles alphabetical within each type: bil, katt, then
        // dricka, tala.
        assertEquals(listOf("bil", "katt", "dricka", "tala"), titles())

        // A second startApp in the same test starts again from the launcher; the type order kept
        // from before must still apply.
        main = startApp()
        assertEquals(listOf("bil", "katt", "dricka", "tala"), titles())
        shadowOf(main).clickMenuItem(R.id.action_sort)
        dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<RadioButton>(R.id.sort_type_radioButton).isChecked)
        dialog.findViewById<RadioButton>(R.id.sort_order_radioButton).performClick()
        // Choosing the stored order again brings back the original sequence.
        assertEquals(listOf("bil", "tala", "dricka", "katt"), titles())
    }

    @Test
    fun `study list box adds and removes the item in the favorites preference`() {
        fun tick(position: Int) = (list().findViewHolderForAdapterPosition(position) as MainViewHolder).favoriteCheckBox.performClick()
        shownRows(list())
        tick(0)
        assertEquals("bil added to Study List", ShadowToast.getTextOfLatestToast())
        tick(3)
        // bil and katt are stored as their orders, 1 and 4, joined by ";".
        assertEquals("1;4", favorites())
        tick(0)
        assertEquals("bil removed from Study List", ShadowToast.getTextOfLatestToast())
        // Unticking bil removes only its entry, which leaves "4".
        assertEquals("4", favorites())
    }
}
