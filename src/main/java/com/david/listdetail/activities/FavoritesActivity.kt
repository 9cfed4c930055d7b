/*
 * Shows the user's study-list (favorite) items in a scrolling list where each row can be
 * unfavorited or opened in the details screen. onCreate loads the favorites once into a mutable
 * list that the inner adapter both reads and shrinks. Unchecking a row removes it from that list,
 * redraws every row and sets RESULT_OK so the launching screen can refresh. When the list is
 * empty, the adapter shows a single placeholder row instead.
 */
package com.david.listdetail.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import com.david.listdetail.R
import com.david.listdetail.helpers.MainItemDecoration
import com.david.listdetail.helpers.MainViewHolder
import com.david.listdetail.helpers.NoResultsViewHolder
import com.david.listdetail.models.ListItem

class FavoritesActivity : AppCompatActivity() {

    /**
     * Snapshot of the favorites taken in onCreate. The adapter reads row counts and positions from
     * it and removes from it, so it changes while the screen is open.
     */
    private lateinit var favoriteListItems: MutableList<ListItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must be assigned before the adapter is attached below, since getItemCount reads this
        // lateinit list.
        favoriteListItems = ListItem.getFavoriteItems(this).toMutableList()

        val recyclerView = findViewById<RecyclerView>(R.id.favorites_recyclerView)
        recyclerView.addItemDecoration(MainItemDecoration(resources))
        recyclerView.layoutManager = LinearLayoutManager(this)

        recyclerView.adapter = FavoritesRecyclerViewAdapter()
    }

    /**
     * Any selected menu item closes the screen. With the up arrow enabled in onCreate, this makes
     * up act like back.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        finish()

        return true
    }

    internal inner class FavoritesRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var normalViewType = 0
            private set
        val noResultsViewType = 1
        private val layoutInflater: LayoutInflater = LayoutInflater.from(this@FavoritesActivity)


        override fun getItemCount(): Int {
            // An empty list still reports one row: 0 favorites gives a count of 1, which
            // getItemViewType maps to the placeholder.
            return if (favoriteListItems.isNotEmpty()) favoriteListItems.size else 1
        }

        /**
         * The type depends only on whether the list is empty, not on position, so a non-empty list
         * has only normal rows.
         */
        override fun getItemViewType(position: Int): Int {
            return if (favoriteListItems.size > 0) {
                normalViewType
            } else noResultsViewType

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            if (holder is MainViewHolder) {
                val listItem = favoriteListItems[position]
                holder.listItemTextView.text = listItem.title
                holder.translationTextView.text = listItem.translations.joinToString(", ")
                holder.typeText.text = listItem.type
                // Detach the previous listener first so that setting isChecked on a recycled
                // holder does not fire a listener bound to another item.
                holder.favoriteCheckBox.setOnCheckedChangeListener(null)
                holder.favoriteCheckBox.isChecked = listItem.isFavorite(this@FavoritesActivity)
                // The listener ignores the new checked state. Any toggle calls setFavorite,
                // removes this item from the local list and rebinds all rows. When the last item
                // goes, the count becomes 1 and the placeholder appears.
                holder.favoriteCheckBox.setOnCheckedChangeListener { _, _ ->
                    listItem.setFavorite(this@FavoritesActivity)
                    favoriteListItems.remove(listItem)
                    notifyDataSetChanged()
                    // RESULT_OK tells the launching screen that the favorites changed.
                    setResult(Activity.RESULT_OK)
                    Toast.makeText(this@FavoritesActivity, "${listItem.title} removed from Study List", Toast.LENGTH_SHORT).show()
                }
                holder.view.setOnClickListener {
                    val intent = Intent(this@FavoritesActivity, DetailsActivity::class.java)
                    // The item is passed by its order value under the "order" extra, not as the
                    // object itself.
                    intent.putExtra("order", listItem.order)
                    startActivity(intent)
                }
            } else if (holder is NoResultsViewHolder) {
                holder.textView.text = "No study list items found"
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder

            // The view type from getItemViewType decides the layout. Anything but the normal type
            // gets the no-results row.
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
