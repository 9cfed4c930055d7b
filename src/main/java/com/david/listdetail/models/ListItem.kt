/*
 * Loads list entries from a bundled JSON resource into a shared in-memory list and keeps that list
 * ordered by a stored sort mode. InitializeDataAsyncTask reads the resource on a background thread
 * and builds one ListItem per top-level key. It then assigns the sort property, whose setter
 * re-sorts the shared list, and the callback receives the outcome on the main thread. Each
 * ListItem parses its tables, translations and sentences when constructed. Favorites live in
 * shared preferences as a semicolon-joined string of order numbers, read by isFavorite, toggled by
 * setFavorite and collected by getFavoriteItems.
 */
package com.david.listdetail.models

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import com.david.listdetail.R
import com.david.listdetail.mediators.VersionManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class ListItem (
    key: String,
    jsonObject: JSONObject
) {

    /**
     * Klass för persistent sorteringsläge.
     */
    enum class Sort {
        ORDER, TYPE;
        companion object {
            /**
             * Any stored value other than 0 maps to TYPE.
             */
            fun valueOf(value: Int): Sort = when (value) {
                0 -> { ORDER }
                else -> { TYPE }
            }
        }
    }

    companion object {
        var items = mutableListOf<ListItem>()
        var sort = Sort.ORDER
            set(value) {
                // Assigning the same mode again still re-sorts, because the setter always replaces
                // items with a newly sorted copy. ORDER compares by order, while TYPE compares by
                // type followed by title, so type "noun" with title "Hund" sorts as "nounHund".
                items = items.sortedWith( compareBy {
                    if (value == Sort.ORDER)
                        it.order
                    else
                        it.type + it.title
                } ).toMutableList()
                field = value
            }
        /**
         * Returnerar en uträkningsintensiv Array av ListItems som är markerade som favoriter.
         * @param context Applikationens context.
         * @return Array av ListItems.
         */
        fun getFavoriteItems(context: Context): Array<ListItem> {
            // Each item's isFavorite call reads and splits the preference string anew, so the cost
            // grows with the number of items.
            var array = arrayOf<ListItem>()
            for(item in items) {
                if (item.isFavorite(context)) array += item
            }
            return array
        }
    }

    class InitializeDataAsyncTask(private val activityReference: WeakReference<Activity>, private val callback : (Boolean) -> Unit) : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean {
            val activity = activityReference.get()!!

            val out = ByteArrayOutputStream()
            // The pro flag decides which raw resource supplies the data.
            val inputStream = activity.resources.openRawResource(
                if(VersionManager.isProVersionActivated()) R.raw.data_pro
                else R.raw.data_free)
            // Copies the resource into memory byte by byte until read() returns -1. toString()
            // then decodes the bytes with the platform default charset.
            var i = inputStream.read()
            while (i != -1) {
                out.write(i)
                i = inputStream.read()
            }
            inputStream.close()
            try {
                val json = JSONObject(out.toString())
                // Clearing first makes a repeated run replace the entries instead of appending to
                // them.
                items.clear()
                for (key: String in json.keys()) {
                    val item = json.optJSONObject(key)
                    items.add(ListItem(key, item))
                }
                val prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                // The sort must be assigned after loading, since the setter sorts whatever items
                // holds at that moment. A missing stored value defaults to 0, which gives ORDER.
                sort = Sort.valueOf(prefs.getInt("sort", 0))
            }
            catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            return true
        }
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // onPostExecute runs on the main thread, so the callback can touch the UI.
            callback.invoke(result!!)
        }
    }

    val title = key
    val type = jsonObject.optString("type", "no type")
    val order = jsonObject.optInt("order", 0)
    val sound = jsonObject.optString("sound", "no sound")

    /**
     * Each triple holds a table name with underscores turned into ". ", its group number and its
     * column strings. For example, "present_tense" becomes "present. tense".
     */
    var tables: Array<Triple<String, Int, Array<String>>> = arrayOf()
        //Get-only:
        private set
    var translations: Array<String> = arrayOf()
        //Get-only:
        private set
    var sentences: Array<Array<String>> = arrayOf()
        //Get-only:
        private set

    init {
        // "table" and "trans" must be arrays, or !! throws. "sentences" is optional.
        val tablesJSONArray = jsonObject.optJSONArray("table")!!
        for (i in 0 until tablesJSONArray.length()) {
            val tableJSONWrapperObject = tablesJSONArray.get(i) as JSONObject
            // Only the first key of each wrapper object is read, and a table keyed "all_words" is
            // skipped.
            val tableKey: String = tableJSONWrapperObject.keys().next()
            if (tableKey != "all_words") {
                val tableJSONObject = tableJSONWrapperObject.getJSONObject(tableKey)
                val tableGroup = tableJSONObject.getInt("group")
                val columnsJSONArray: JSONArray = tableJSONObject.getJSONArray("array")
                val columnsArray = Array(columnsJSONArray.length()) { i ->
                    columnsJSONArray.get(i) as String
                }
                tables += Triple(tableKey.replace("_", ". "), tableGroup, columnsArray)
            }
        }
        val translationsJSONArray = jsonObject.optJSONArray("trans")!!
        for (i in 0 until translationsJSONArray.length())
            translations += translationsJSONArray.get(i) as String
        val sentencesJSONArray: JSONArray? = jsonObject.optJSONArray("sentences")
        if (sentencesJSONArray != null) {
            for (i in 0 until sentencesJSONArray.length()){
                var sentenceAndTranslation = arrayOf<String>()
                // Each sentence entry must be an array whose first two elements are strings, the
                // sentence and then its translation.
                sentenceAndTranslation += sentencesJSONArray.getJSONArray(i).get(0) as String
                sentenceAndTranslation += sentencesJSONArray.getJSONArray(i).get(1) as String
                sentences += sentenceAndTranslation
            }
        }
    }

    /**
     * Kontrollerar om item är markerat som favorit.
     * @param context Applikationens context.
     * @return Sant eller falskt.
     */
    fun isFavorite(context: Context): Boolean {
        val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val prefsString = prefs.getString("favorites", "")
        // An empty string yields an empty list instead of one empty entry. Matching uses order as
        // text, so items sharing an order also share favorite status.
        val favorites = if (prefsString.isEmpty()) mutableListOf() else prefsString.split(";").toMutableList()

        return favorites.contains(this.order.toString())
    }

    /**
     * Växlar status mellan favorit och inte.
     * @param context Applikationens context.
     */
    fun setFavorite(context: Context) {

        val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        var prefsString = prefs.getString("favorites", "")
        val favorites = if (prefsString.isEmpty()) mutableListOf() else prefsString.split(";").toMutableList()

        // An existing favorite is removed and the rest are rejoined with ";", so "3;7;9" without 7
        // becomes "3;9". Otherwise the order is appended, so "3" plus 5 becomes "3;5".
        if(isFavorite(context)) {
            favorites.remove(this.order.toString())
            prefsString = ""
            for(string in favorites) {
                if (prefsString.isNotEmpty()) prefsString += ";"
                prefsString += string
            }
        }
        else {
            if (prefsString.isNotEmpty()) prefsString += ";"
            prefsString += this.order
        }

        // apply() stores the change in memory at once and writes it to disk asynchronously.
        prefs.edit().putString("favorites", prefsString).apply()
    }

    /**
     * Kontrollerar om något av item uppnår ett visst villkor.
     * @param searchText Texten som skall kontrolleras mot något av item.
     * @param condition Kontrollfunktion som man vill kolla item mot.
     * @return Sant eller falskt.
     */
    fun isValidForCondition(
        searchText: String,
        condition: (name: String, searchText: String) -> Boolean
    ): Boolean {
        // The title is tested first with asterisks removed, then every table column value (also
        // with asterisks removed), then the translations as they are. The first match returns
        // true.
        if (!condition.invoke(title.replace("*", ""), searchText)) {
            for (table in tables)
                for (columnValue in table.third)
                    if (condition.invoke(columnValue.replace("*", ""), searchText)) return true
            for (translation in translations) {
                if (condition.invoke(translation, searchText)) return true
            }
            return false
        }
        return true
    }
}
