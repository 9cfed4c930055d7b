/*
 * Ad stand-in: a request for the placeholder banner of AdView.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
