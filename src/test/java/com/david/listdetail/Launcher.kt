package com.david.listdetail

import android.support.v7.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host, and prints the rows of the main list. Not a test:
 * its name keeps it out of a plain test run; README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val main = startApp()
        println("${main.title}: ${main.javaClass.simpleName}")
        shownRows(main.findViewById<RecyclerView>(R.id.main_recyclerView)).forEach { println("  $it") }
    }
}
