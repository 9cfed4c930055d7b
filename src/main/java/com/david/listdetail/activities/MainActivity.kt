/*
 * Shows a searchable, sortable list of ListItem entries in a RecyclerView, with a navigation
 * drawer for the pro upgrade purchase, study list editing, settings, sharing and emailing the
 * author. The listItems field is the single list the adapter reads by position. filterList, the
 * purchase callback and the sort dialog all rewrite it in place and then call
 * notifyDataSetChanged. Search text from the toolbar SearchView is kept in searchText so that
 * filterList can be rerun at any time. IabHelper is created at the end of onCreate, and it gets
 * the first chance to consume each result in onActivityResult.
 */
package com.david.listdetail.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Toast

import com.david.listdetail.R
import com.david.listdetail.adapters.NavigationDrawerAdapter
import com.david.listdetail.helpers.MainItemDecoration
import com.david.listdetail.helpers.MainViewHolder
import com.david.listdetail.helpers.NoResultsViewHolder
import com.david.listdetail.mediators.VersionManager
import com.david.listdetail.models.ListItem
import com.david.listdetail.util.IabHelper

import java.lang.ref.WeakReference

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Used both as the purchase flow request code and for launching FavoritesActivity, so
         * onActivityResult tells them apart only by whether iabHelper consumes the result.
         */
        val REQUEST_CODE_MODIFY_FAVORITES = 111
    }

    lateinit var iabHelper: IabHelper
    lateinit var recyclerViewAdapter: RecyclerViewAdapter
    /**
     * Mutable copy of ListItem.items that backs the adapter; it is refilled in place rather than
     * replaced, because the adapter reads this field on every bind.
     */
    var listItems = ListItem.items.toMutableList()
    /**
     * Current query, overwritten on every SearchView text change and read by filterList.
     */
    private var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Set up RecyclerView
        findViewById<RecyclerView>(R.id.main_recyclerView).run {
            layoutManager = LinearLayoutManager(this@MainActivity)
            // Kept in a field because filterList, the purchase callback and onActivityResult all
            // need to notify it after listItems changes.
            recyclerViewAdapter = RecyclerViewAdapter()
            adapter = recyclerViewAdapter
            addItemDecoration(MainItemDecoration(this@MainActivity.resources))
        }

        // Set up toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Set up navigation drawer
        val drawerLayout = findViewById<DrawerLayout>(R.id.main_drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0)
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState()
        val navigationDrawerListView = findViewById<ListView>(R.id.main_navigation_drawer_listView)
        navigationDrawerListView.adapter = NavigationDrawerAdapter(this)

        // Only positions 1 through 5 have actions; any other position matches no branch and is
        // ignored.
        navigationDrawerListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                1 -> { // Update version
                    // Purchase is offered only when pro is not already active and the billing
                    // setup has finished; each failed check shows its own toast instead.
                    if (!VersionManager.isProVersionActivated()) {
                        if (iabHelper.isSetupDone) {
                            try {
                                // On a successful purchase the pro flag is stored, then ListItem
                                // data is reloaded asynchronously, and listItems is refilled with
                                // all of ListItem.items regardless of the current searchText. An
                                // IabAsyncInProgressException from a flow already running is only
                                // printed.
                                iabHelper.launchPurchaseFlow(this, "pro_version", REQUEST_CODE_MODIFY_FAVORITES, IabHelper.OnIabPurchaseFinishedListener { result, _ ->
                                    if (!result.isFailure) {
                                        VersionManager.setProVersionActivated(true)
                                        Toast.makeText(this, R.string.upgraded_to_pro_version, Toast.LENGTH_SHORT).show()
                                        ListItem.InitializeDataAsyncTask(WeakReference(this)) {
                                            listItems.clear()
                                            listItems.addAll(ListItem.items)
                                            recyclerViewAdapter.notifyDataSetChanged()
                                        }.execute()
                                    }
                                }, "")
                            } catch (e: IabHelper.IabAsyncInProgressException) { e.printStackTrace() }
                        } else Toast.makeText(this, R.string.problem_connecting_to_google_play_store, Toast.LENGTH_SHORT).show()
                    } else Toast.makeText(this, R.string.already_using_pro_version, Toast.LENGTH_SHORT).show()
                }
                2 -> { // Edit study list
                    val intent = Intent(this, FavoritesActivity::class.java)
                    // The result comes back to onActivityResult, which refreshes the list if
                    // FavoritesActivity returns RESULT_OK.
                    startActivityForResult(intent, REQUEST_CODE_MODIFY_FAVORITES)
                }
                3 -> { // Settings
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                }
                4 -> { // Share
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    val shareSubject = resources.getString(R.string.share_subject)
                    // Appends a store link built from this app's packageName to the share text.
                    val shareText = resources.getString(R.string.share_text) + "\n\nhttp://play.google.com/store/apps/details?id=" + packageName
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                    startActivity(Intent.createChooser(sharingIntent, "Share"))
                }
                5 -> { // Contact the author
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", resources.getString(R.string.contact_us_email), null))
                    var subject = "ListDetail: "
                    try {
                        // If getPackageInfo throws, the exception occurs before the += runs, so
                        // the subject stays as just the "ListDetail: " prefix.
                        subject += packageManager.getPackageInfo(packageName, 0).versionName + ", Android - " + Build.VERSION.SDK_INT + ", Device - " + Build.BRAND + " " + Build.MODEL
                    } catch (e: PackageManager.NameNotFoundException) { e.printStackTrace() }
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    startActivity(Intent.createChooser(emailIntent, "Contact the author"))
                }
            }
        }

        // The setup listener is empty, so readiness is checked later through isSetupDone when
        // drawer item 1 is tapped.
        iabHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        iabHelper.startSetup {}
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // iabHelper sees every result first, and the favorites branch runs only when it returns
        // false.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == REQUEST_CODE_MODIFY_FAVORITES && resultCode == AppCompatActivity.RESULT_OK) {
                // Reload the list
                recyclerViewAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // The double-bang operator throws if the framework passes a null menu.
        val searchItem = menu!!.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting only hides the keyboard, because the list has already been filtered
                // on each text change.
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke reruns filterList, so the list follows the query live.
                searchText = newText
                filterList()
                return true
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == R.id.action_sort) {
                val dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_sort, null, false)

                val alertDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                        .setTitle("Sort By").setView(dialogLayout).create()

                val radioGroup = dialogLayout.findViewById<RadioGroup>(R.id.sort_radioGroup)
                // Preselects the radio button that matches the sort currently in ListItem.sort, so
                // the dialog opens showing the active choice.
                radioGroup.check(if (ListItem.sort == ListItem.Sort.ORDER) R.id.sort_order_radioButton else R.id.sort_type_radioButton)

                alertDialog.show()

                // The new sort is stored both in ListItem.sort and in the "sort" preference (0 or
                // 1, the same int passed to Sort.valueOf). filterList then rebuilds listItems and
                // the dialog closes.
                radioGroup.setOnCheckedChangeListener { _, checkedId ->
                    filterList()
                    when (checkedId) {
                        R.id.sort_order_radioButton -> {
                            ListItem.sort = ListItem.Sort.valueOf(0)
                            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("sort", 0)
                                    .apply()
                        }
                        else -> {
                            ListItem.sort = ListItem.Sort.valueOf(1)
                            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("sort", 1)
                                    .apply()
                        }
                    }
                    filterList()
                    alertDialog.dismiss()
                }
            }
        }
        return true
    }

    /**
     * Rebuilds listItems from ListItem.items in two buckets. Items passing the startsWith check
     * come first, then items that only pass the contains check. An item that passes startsWith
     * goes only into the first bucket, even though it would also pass contains, so no item appears
     * twice. Items passing neither check are dropped.
     */
    fun filterList() {
        var itemsStartingWithSearchText = emptyArray<ListItem>()
        var itemsContainingSearchText = emptyArray<ListItem>()

        ListItem.items.forEach { item ->
            if (item.isValidForCondition(searchText) { word, text -> word.startsWith(text) }) itemsStartingWithSearchText += item
            else if (item.isValidForCondition(searchText) { word, text -> word.contains(text) }) itemsContainingSearchText += item
        }

        listItems.clear()
        listItems.addAll(itemsStartingWithSearchText + itemsContainingSearchText)
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Shows one "No items found" row in place of the real rows whenever listItems is empty.
     */
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var normalViewType = 0
            private set
        val noResultsViewType = 1

        private val layoutInflater: LayoutInflater = LayoutInflater.from(this@MainActivity)

        override fun getItemCount(): Int {
            // An empty list still reports one row, so the placeholder row has a position to bind.
            return if (listItems.size > 0) listItems.size else 1
        }

        override fun getItemViewType(position: Int): Int {
            // The type depends on whether the list is empty, not on the position. With three items
            // every row is normal; with zero items the single row is the no-results type.
            return if (listItems.size > 0) normalViewType else noResultsViewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            if (holder is MainViewHolder) {
                val listItem = listItems[position]
                holder.listItemTextView.text = listItem.title
                holder.translationTextView.text = listItem.translations.joinToString(", ")
                holder.typeText.text = listItem.type
                // The listener is removed before isChecked is set, so setting the state on a
                // recycled holder does not fire the previous item's listener and toggle its
                // favorite.
                holder.favoriteCheckBox.setOnCheckedChangeListener(null)
                holder.favoriteCheckBox.isChecked = listItem.isFavorite(this@MainActivity)
                // setFavorite takes no value, so the toast reads isFavorite again afterwards to
                // choose between "added to" and "removed from".
                holder.favoriteCheckBox.setOnCheckedChangeListener { _, _ ->
                    listItem.setFavorite(this@MainActivity)
                    Toast.makeText(this@MainActivity, listItem.title + ' ' + (if (listItem.isFavorite(this@MainActivity)) "added to" else "removed from") + " Study List", Toast.LENGTH_SHORT)
                            .show()
                }

                holder.view.setOnClickListener {
                    val intent = Intent(this@MainActivity, DetailsActivity::class.java)
                    // DetailsActivity receives the item's order value, not its position, so the
                    // link holds even when the list is filtered or sorted.
                    intent.putExtra("order", listItem.order)
                    startActivity(intent)
                }
            } else if (holder is NoResultsViewHolder) holder.textView.text = "No items found"
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            // Picks the layout and holder class from the view type given by getItemViewType.
            if (viewType == normalViewType) {
                val view = layoutInflater.inflate(R.layout.row_main, parent, false)
                holder = MainViewHolder(view)
            } else {
                val view = layoutInflater.inflate(R.layout.row_no_results, parent, false)
                holder = NoResultsViewHolder(view)
            }
            return holder
        }
    }
}
