/*
 * Billing stand-in for the store's in-app billing helper, which no registry serves. It talks to no
 * store: setup succeeds, nothing is owned and a purchase fails, as for a user who has not paid.
 * Only test code sets it to paid.
 */
package com.david.listdetail.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

class IabHelper(context: Context, base64PublicKey: String) {

    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1

        /** Whether the user has paid. False here; only tests set it. */
        var paid = false
    }

    fun interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    fun interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult, inventory: Inventory)
    }

    fun interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?)
    }

    class IabAsyncInProgressException(message: String) : Exception(message)

    private val handler = Handler(Looper.getMainLooper())
    private var asyncOperation: String? = null

    var isSetupDone = false
        private set

    /** Finishes on the main thread after this call returns, as a connection to the store would. */
    fun startSetup(listener: OnIabSetupFinishedListener) {
        handler.post {
            isSetupDone = true
            listener.onIabSetupFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."))
        }
    }

    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        checkNotInProgress("queryInventory")
        asyncOperation = "queryInventory"
        handler.post {
            asyncOperation = null
            listener.onQueryInventoryFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), Inventory(paid))
        }
    }

    fun launchPurchaseFlow(activity: Activity, sku: String, requestCode: Int, listener: OnIabPurchaseFinishedListener, extraData: String) {
        checkNotInProgress("launchPurchaseFlow")
        if (paid) listener.onIabPurchaseFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), Purchase(sku))
        else listener.onIabPurchaseFinished(IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null)
    }

    /** No purchase here goes through an activity, so no result is this helper's. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    private fun checkNotInProgress(operation: String) {
        asyncOperation?.let { throw IabAsyncInProgressException("Can't start $operation because $it is in progress.") }
    }
}

class IabResult(val response: Int, val message: String) {
    val isSuccess: Boolean
        get() = response == IabHelper.BILLING_RESPONSE_RESULT_OK
    val isFailure: Boolean
        get() = !isSuccess
}

/** What the user owns: everything when paid, nothing otherwise. */
class Inventory(private val paid: Boolean) {
    fun hasPurchase(sku: String): Boolean = paid
}

class Purchase(val sku: String)
