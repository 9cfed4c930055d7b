/*
 * Shows the detail screen for one list entry, picked by the "order" intent extra: a header with
 * its translations, type and example sentences, then its tables shown two per expandable group,
 * with a button that plays the entry's sound. onCreate fills the shared tables list, keeping only
 * the tables whose type is enabled in preferences, and the inner adapter reads that list by
 * position. onCreate also prepares a MediaPlayer in the background, and the play menu action
 * starts it only after the prepared flag is set. onDestroy releases the player. An ad is loaded
 * only when the pro version is not activated.
 */
package com.david.listdetail.activities

import android.annotation.SuppressLint
import android.database.DataSetObserver
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.david.listdetail.R
import com.david.listdetail.mediators.VersionManager
import com.david.listdetail.models.ListItem
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class DetailsActivity : AppCompatActivity() {

    /**
     * Set in onCreate before anything reads it; every later step takes its title, texts,
     * sentences, tables and sound from this item.
     */
    private lateinit var listItem: ListItem
    /**
     * Each Triple holds a header title, a type number that forms the preference key, and the
     * column rows. Order follows listItem.tables, and the adapter pairs neighbours: indices 0 and
     * 1 form group 0, indices 2 and 3 form group 1, and so on.
     */
    private var tables: MutableList<Triple<String, Int, Array<String>>> = mutableListOf()
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Starts false and is set true only by the prepared listener, so the play action can tell
     * whether asynchronous preparation has finished.
     */
    private var isMediaPlayerPrepared = false

    @SuppressLint("Range")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        val order = intent.getIntExtra("order", 0)
        // The `!!` throws if no item has the given order. A missing extra defaults to 0, which
        // still needs an item with order 0.
        listItem = ListItem.items.firstOrNull { item -> item.order == order }!!
        for (table in listItem.tables)
            // The preference defaults to true, so a table is hidden only when its type has been
            // turned off explicitly.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tables_enabled_type_${table.second}", true))
                tables.add(table)
        title = listItem.title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val header = LinearLayout(this)
        header.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
        header.orientation = LinearLayout.VERTICAL
        // Converts 16 dp to pixels. At density 2.0 this gives 32 px, and the bottom paddings use
        // half of that, 16 px.
        val padding = (16 * resources.displayMetrics.density).toInt()

        val translationTextView = TextView(this)
        translationTextView.setPadding(padding, padding, padding, padding / 2)
        translationTextView.setTypeface(null, Typeface.BOLD)
        translationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        translationTextView.text = listItem.translations.joinToString()
        header.addView(translationTextView)

        val typeTextView = TextView(this)
        typeTextView.setPadding(padding, 0, padding, padding)
        typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        typeTextView.text = listItem.type
        header.addView(typeTextView)

        val sentencesLayout = LinearLayout(this)
        sentencesLayout.orientation = LinearLayout.VERTICAL
        sentencesLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        header.addView(sentencesLayout)

        val sentencesParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val titleTextView = TextView(this)
        titleTextView.layoutParams = sentencesParams
        titleTextView.setPadding(padding, 0, padding, padding)
        titleTextView.setTypeface(null, Typeface.BOLD)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val sentencesTitleSpannableString = SpannableString("Sentences with " + listItem.title)
        // The italic span starts right after the fixed prefix, so only the item title is slanted.
        sentencesTitleSpannableString.setSpan(StyleSpan(Typeface.ITALIC), "Sentences with ".length, sentencesTitleSpannableString.length, 0)
        titleTextView.text = sentencesTitleSpannableString
        sentencesLayout.addView(titleTextView)
        // Entries that are empty arrays, or whose first string is empty, add no row. Index 0 is
        // the sentence and index 1 its translation.
        for (sentenceAndTranslation in listItem.sentences) {
            if (sentenceAndTranslation.isNotEmpty()) {
                val sentence = sentenceAndTranslation[0]
                val translation = sentenceAndTranslation[1]
                if (sentence.isNotEmpty()) {
                    val view = LayoutInflater.from(this).inflate(R.layout.row_sentences, sentencesLayout, false)
                    val sentenceTextView = view.findViewById<TextView>(R.id.sentenceTextView)
                    val sentenceTranslationTextView = view.findViewById<TextView>(R.id.translationTextView)
                    // The part between asterisks is shown in bold
                    if (sentence.contains("*")) {
                        val firstIndex = sentence.indexOf("*")
                        val secondIndex = sentence.indexOf("*", firstIndex + 1)
                        val sentenceSpannableString = SpannableString(sentence.replace("*", ""))
                        // Dropping the first asterisk shifts the closing index left by one.
                        sentenceSpannableString.setSpan(StyleSpan(Typeface.BOLD), firstIndex, secondIndex - 1, 0)
                        sentenceTextView.text = sentenceSpannableString
                    } else
                        sentenceTextView.text = sentence
                    sentenceTranslationTextView.text = translation
                    sentencesLayout.addView(view)
                }
            }
        }

        val expandableListView = findViewById<ExpandableListView>(R.id.details_expandableListView)
        // The header is added before setAdapter below and is passed as not selectable, so tapping
        // it does nothing.
        expandableListView.addHeaderView(header, null, false)
        if (tables.size > 0)
            // The footer appears only when at least one table survived the preference filter.
            expandableListView.addFooterView(LayoutInflater.from(this).inflate(R.layout.details_footer, expandableListView, false), null, false)
        expandableListView.setAdapter(ExpandableTableAdapter())
        // Places the group indicator between -5 dp and 55 dp from the left, which is -10 px to 110
        // px at density 2.0.
        expandableListView.setIndicatorBounds(
                (-5 * resources.displayMetrics.density).toInt(),
                (55 * resources.displayMetrics.density).toInt()
        )
        // Opens the first pair of tables right away.
        expandableListView.expandGroup(0)
        // The player then goes through setDataSource and prepareAsync. Preparation finishes later
        // on a callback, which is why playback checks isMediaPlayerPrepared.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(listItem.sound)
        mediaPlayer.setOnPreparedListener {
            isMediaPlayerPrepared = true
        }
        mediaPlayer.prepareAsync()

        // The ad view is made visible and an ad requested only for the non-pro version; otherwise
        // it is left untouched.
        if (!VersionManager.isProVersionActivated()) {
            val adView = findViewById<AdView>(R.id.adView)
            adView.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up navigation simply closes this screen. Every item, handled or not, returns true.
        if (item?.itemId == android.R.id.home)
            finish()
        else if (item?.itemId == R.id.action_play) {
            if (isMediaPlayerPrepared)
                mediaPlayer.start()
            else
                Toast.makeText(this, "Sound not available", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player after the activity is torn down. Nothing uses it after this point.
        mediaPlayer.release()
    }

    // Each group row shows two tables side by side
    inner class ExpandableTableAdapter : ExpandableListAdapter {

        /**
         * Bound to the activity context, so rows inflate with the activity's theme.
         */
        private val layoutInflater: LayoutInflater = LayoutInflater.from(this@DetailsActivity)

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            // Returns a row from the first table of the pair only.
            return tables[groupPosition * 2].third[childPosition]
        }

        /**
         * The child count comes from the first table of the pair, and getChildView indexes the
         * second table with the same childPosition.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            return if (tables.size == 0)
                0
            else
                tables[groupPosition * 2].third.size
        }

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            val row = layoutInflater.inflate(R.layout.row_table_child, parent, false)
            val firstColumnTextView = row.findViewById<TextView>(R.id.table_child_firstColumn)
            val secondColumnTextView = row.findViewById<TextView>(R.id.table_child_secondColumn)
            // Group g shows tables 2g and 2g+1, so group 1 uses indices 2 and 3.
            val firstTableIndex = groupPosition * 2

            // Reads the theme's accent colour for each child row and recycles the TypedArray at
            // once, before the text is set.
            val attributes = this@DetailsActivity.obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.colorAccent))
            val colorAccent = attributes.getColor(0, 0)
            attributes.recycle()

            // The part between asterisks is shown in the accent color
            var text: String = tables[firstTableIndex].third[childPosition]
            // Same asterisk handling as the sentences, but it colours the marked part with the
            // accent colour instead of bolding it.
            if (text.contains("*")) {
                val firstIndex = text.indexOf("*")
                val secondIndex = text.indexOf("*", firstIndex + 1)
                val spannableString = SpannableString(text.replace("*", ""))
                spannableString.setSpan(ForegroundColorSpan(colorAccent), firstIndex, secondIndex - 1, 0)
                firstColumnTextView.text = spannableString
            } else {
                firstColumnTextView.text = text
            }
            // The last group has no second table when the count is odd. In that case the second
            // column is left as inflated.
            if (tables.size > firstTableIndex + 1) {
                text = tables[firstTableIndex + 1].third[childPosition]
                if (text.contains("*")) {
                    val firstIndex = text.indexOf("*")
                    val secondIndex = text.indexOf("*", firstIndex + 1)
                    val spannableString = SpannableString(text.replace("*", ""))
                    spannableString.setSpan(ForegroundColorSpan(colorAccent), firstIndex, secondIndex - 1, 0)
                    secondColumnTextView.text = spannableString
                } else {
                    secondColumnTextView.text = text
                }
            }
            return row
        }

        /**
         * Combined ids stay distinct only while a group has fewer than 100 children. The top bit
         * keeps them apart from the combined group ids.
         */
        override fun getCombinedChildId(groupPosition: Long, childPosition: Long): Long {
            // For example, group 3 child 7 gives 307 with the sign bit set.
            return Long.MIN_VALUE or (groupPosition * 100 + childPosition)
        }

        override fun getGroupCount(): Int {
            // Rounds up, so 5 tables give (5+1)/2 = 3 groups, and 0 tables give 0.
            return (tables.size + 1) / 2
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            val row = layoutInflater.inflate(R.layout.row_table_group, parent, false)
            val firstHeaderTextView = row.findViewById<TextView>(R.id.table_group_first_header_textView)
            val secondHeaderTextView = row.findViewById<TextView>(R.id.table_group_second_header_textView)
            val firstTableIndex = groupPosition * 2
            firstHeaderTextView.text = tables[firstTableIndex].first
            // Same odd-count guard as in getChildView, so the last group may have only one header.
            if (tables.size > firstTableIndex + 1)
                secondHeaderTextView.text = tables[firstTableIndex + 1].first
            return row
        }

        override fun onGroupCollapsed(groupPosition: Int) {

        }

        override fun getCombinedGroupId(groupId: Long): Long {
            // Group ids are positions, so combined group ids are 0, 1, 2 and so on, with the top
            // bit clear.
            return groupId
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupPosition
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Group 2 child 5 gives 2005.
            return (groupPosition * 1000 + childPosition).toLong()
        }

        /**
         * Empty only when the preference filter removed every table.
         */
        override fun isEmpty(): Boolean {
            return tables.isEmpty()
        }

        override fun registerDataSetObserver(dataSetObserver: DataSetObserver?) {

        }

        /**
         * Ids are derived from positions. The tables list is filled only in onCreate, so positions
         * do not shift while the screen is open.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        override fun unregisterDataSetObserver(dataSetObserver: DataSetObserver?) {

        }

        override fun onGroupExpanded(groupPosition: Int) {

        }

    }
}
