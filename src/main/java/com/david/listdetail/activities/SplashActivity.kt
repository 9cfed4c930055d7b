/*
 * Sets up the in-app billing helper and clears the pro-version flag when billing setup fails or no
 * "pro_version" purchase is found. It then loads the list data and opens MainActivity. Data
 * loading starts inside the setup callback whatever the setup outcome, and it does not wait for
 * the asynchronous inventory query to finish. If loading fails, a message is shown and the splash
 * closes after a delay.
 */
package com.david.listdetail.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.david.listdetail.R
import com.david.listdetail.mediators.VersionManager
import com.david.listdetail.models.ListItem
import com.david.listdetail.util.IabHelper
import com.david.listdetail.util.IabResult
import java.lang.ref.WeakReference

class SplashActivity : AppCompatActivity() {


    /**
     * Created in onCreate and used again in onActivityResult to route billing results.
     */
    private lateinit var iabHelper: IabHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        iabHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")

        iabHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if (result.isSuccess) {
                    try {
                        iabHelper.queryInventoryAsync { queryResult, inventory ->
                            if (queryResult.isFailure || !inventory.hasPurchase("pro_version")) {
                                VersionManager.setProVersionActivated(false)
                            }
                        }
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        // If another billing operation is already running, the query is skipped
                        // and the pro flag is left unchanged.
                        e.printStackTrace()
                    }

                } else {
                    // Billing setup failed, so this is treated the same as having no pro purchase.
                    VersionManager.setProVersionActivated(false)
                }

                // The weak reference keeps the background task from holding the activity alive if
                // it is destroyed during loading.
                ListItem.InitializeDataAsyncTask(WeakReference<Activity>(this@SplashActivity), { success ->
                    if (success) {
                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        startActivity(intent)
                        // finish removes the splash from the back stack, so pressing back from
                        // MainActivity does not return here.
                        finish()
                    } else {
                        Toast.makeText(this@SplashActivity, "There was a problem while fetching the data_pro, please check your internet connection and try again", Toast.LENGTH_LONG).show()
                        // Closing after 4000 ms leaves the long toast visible before the screen
                        // goes away.
                        Handler().postDelayed({ finish() }, 4000)
                    }
                }).execute()
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Billing purchase flows return here. Only results the helper does not handle reach the
        // default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
