/*
 * Shows a preference screen: onCreate enables the up arrow and puts SettingsFragment, which
 * inflates R.xml.settings, into the content area.
 */
package com.david.listdetail.activities

import android.os.Bundle
import android.preference.PreferenceFragment
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.david.listdetail.R

/**
 * Inställningar för vilka tabellgrupper som visas i DetailsActivity. Värdena sparas i de
 * förvalda SharedPreferences under "tables_enabled_type_<grupp>".
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the fragment itself, so adding it only on
        // a first start avoids two copies.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any menu item, the up arrow included, just finishes and returns to the activity below.
        finish()

        return true
    }

    class SettingsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings)
        }
    }
}
