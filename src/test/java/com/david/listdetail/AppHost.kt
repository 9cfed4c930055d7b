package com.david.listdetail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.david.listdetail.activities.MainActivity
import com.david.listdetail.helpers.MainViewHolder
import com.david.listdetail.helpers.NoResultsViewHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * The host's part: starts the launcher entry of the manifest as a device would, lets the
 * background load finish and follows the app into the activity it opens.
 */
fun startApp(): MainActivity {
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    val context = RuntimeEnvironment.getApplication()
    val launched: Activity = start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    splash = launched
    idle()
    return follow(launched)
}

/** The launcher activity that [startApp] started last. */
var splash: Activity? = null

/** Starts, as the system would, the activity that [from] started last. */
fun <T : Activity> follow(from: Activity): T = start(shadowOf(from).nextStartedActivity)

/** Starts the activity that [intent] names, through its whole start-up. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The rows that a list shows, as the title, translations and type of each. */
fun shownRows(recyclerView: RecyclerView): List<String> {
    layOut(recyclerView)
    return (0 until recyclerView.childCount).map {
        when (val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(it))) {
            is MainViewHolder -> "${holder.listItemTextView.text} | ${holder.translationTextView.text} | ${holder.typeText.text}"
            else -> (holder as NoResultsViewHolder).textView.text.toString()
        }
    }
}

/** Lays [view] out on a tall screen, so that every row shows. */
fun layOut(view: View) {
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 480, 4000)
}
