/*
 * Exercises the rows of the navigation drawer and the study list under Robolectric. tap clicks a
 * drawer position, and the tests follow or inspect the intent that main then starts: 1 is upgrade,
 * 2 the study list, 4 share and 5 contact. IabHelper.paid decides whether the purchase flow
 * succeeds, and the pro flag is kept in the VersionManager object. Both are static state, so
 * unpaid resets them after each test.
 */
package com.david.listdetail

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import com.david.listdetail.activities.DetailsActivity
import com.david.listdetail.activities.FavoritesActivity
import com.david.listdetail.activities.MainActivity
import com.david.listdetail.helpers.MainViewHolder
import com.david.listdetail.mediators.VersionManager
import com.david.listdetail.models.ListItem
import com.david.listdetail.util.IabHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private lateinit var main: MainActivity

    private fun list(activity: Activity, id: Int = R.id.main_recyclerView) = activity.findViewById<RecyclerView>(id)
    /**
     * Works only after the list is laid out; before that the position has no view holder and the
     * cast fails.
     */
    private fun box(activity: Activity, position: Int, id: Int = R.id.main_recyclerView) =
            (list(activity, id).findViewHolderForAdapterPosition(position) as MainViewHolder).favoriteCheckBox

    private fun tap(activity: MainActivity, row: Int) =
            activity.findViewById<ListView>(R.id.main_navigation_drawer_listView).performItemClick(null, row, row.toLong())

    @Before
    fun start() {
        main = startApp()
    }

    @After
    fun unpaid() {
        IabHelper.paid = false
        VersionManager.setProVersionActivated(false)
    }

    @Test
    fun `study list screen removes an unticked item and the main list shows it clear`() {
        // Lays the list out so that rows 0 and 3 have holders before their boxes are clicked.
        shownRows(list(main))
        box(main, 0).performClick()
        box(main, 3).performClick()
        tap(main, 2)
        // The study list is opened for a result, and the request is kept so that result can be
        // delivered to main later.
        val request = shadowOf(main).nextStartedActivityForResult
        val favorites = start<FavoritesActivity>(request.intent)
        // The ticked items appear in the main list's order: bil was at 0 and katt at 3.
        assertEquals(listOf("bil | car, automobile | noun", "katt | cat | noun"), shownRows(list(favorites, R.id.favorites_recyclerView)))
        box(favorites, 0, R.id.favorites_recyclerView).performClick()
        assertEquals("bil removed from Study List", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("katt | cat | noun"), shownRows(list(favorites, R.id.favorites_recyclerView)))

        list(favorites, R.id.favorites_recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(4, shadowOf(favorites).nextStartedActivity.getIntExtra("order", 0))
        shadowOf(favorites).clickMenuItem(android.R.id.home)
        assertTrue(favorites.isFinishing)
        // The result is delivered to main explicitly. Afterwards main's list must show bil
        // unticked and katt still ticked.
        shadowOf(main).receiveResult(request.intent, shadowOf(favorites).resultCode, shadowOf(favorites).resultIntent)
        shownRows(list(main))
        assertEquals(listOf(false, true), listOf(box(main, 0).isChecked, box(main, 3).isChecked))
    }

    @Test
    fun `an empty study list shows its message`() {
        tap(main, 2)
        val favorites = follow<FavoritesActivity>(main)
        assertEquals(listOf("No study list items found"), shownRows(list(favorites, R.id.favorites_recyclerView)))
    }

    @Test
    fun `upgrade unpaid changes nothing, and before the store answers it says so`() {
        // When unpaid, the purchase listener gets a cancel result. No pro flag, toast or data
        // change follows, and the list keeps its four free items.
        tap(main, 1)
        idle()
        assertFalse(VersionManager.isProVersionActivated())
        assertNull(ShadowToast.getLatestToast())
        assertEquals(4, shownRows(list(main)).size)

        // A tap at once, before the store has answered the new screen's setup.
        val early = Robolectric.buildActivity(MainActivity::class.java).create().get()
        tap(early, 1)
        assertEquals("There was a problem connecting to the store, please try again later", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `upgrade paid sets pro, loads the pro data and drops the ad`() {
        // With paid set, launchPurchaseFlow reports success at once, so the flag and the toast
        // come straight away; loading the pro data needs idle.
        IabHelper.paid = true
        tap(main, 1)
        assertTrue(VersionManager.isProVersionActivated())
        assertEquals("Upgraded to pro version", ShadowToast.getTextOfLatestToast())
        idle()
        assertEquals(listOf("bil", "tala", "dricka", "katt", "hund", "skriva"), shownRows(list(main)).map { it.substringBefore(" |") })

        // Registers each item's recording again with no preparation delay, since the details
        // screen prepares one.
        ListItem.items.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.sound), ShadowMediaPlayer.MediaInfo(2000, 0)) }
        // Position 4 exists only in the pro data, where it holds hund.
        list(main).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val details = follow<DetailsActivity>(main)
        assertEquals("hund", details.title)
        assertEquals(View.GONE, details.findViewById<View>(R.id.adView).visibility)

        // A second upgrade while pro only answers with a toast.
        tap(main, 1)
        assertEquals("You are already using the pro version", ShadowToast.getTextOfLatestToast())
    }

    private fun chooser(row: Int): Intent {
        // Share and contact both go through a chooser, which is read back as the last intent main
        // started.
        tap(main, row)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun `share opens a chooser with the text and the store link of this package`() {
        val chooser = chooser(4)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, "Share"), listOf(chooser.action, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)))
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "ListDetail word list"), listOf(share.action, share.type, share.getStringExtra(Intent.EXTRA_SUBJECT)))
        assertEquals("Learn words with ListDetail, a word list with tables and sentences.\n\nhttp://play.google.com/store/apps/details?id=com.david.listdetail",
                share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun `contact opens a chooser for a mail to the author with version and device`() {
        val chooser = chooser(5)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Contact the author", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The inner intent is a SENDTO with the mailto scheme, addressed to the author.
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto", "author@listdetail.example"), listOf(mail.action, mail.data!!.scheme, mail.data!!.schemeSpecificPart))
        // The subject carries the app's version and the SDK, brand and model of the running
        // device, so it matches any device the test runs on.
        assertEquals("ListDetail: 1.0, Android - ${Build.VERSION.SDK_INT}, Device - ${Build.BRAND} ${Build.MODEL}", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
